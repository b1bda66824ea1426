/*
 * Reads a binary FBX file as one flat run of records and fills a BinaryCodecs instance with
 * models, geometries, materials, textures, videos, connections, deformers, shapes, animation
 * stacks, curves and takes; finish and postProcess then turn that data into the Model. Nested
 * records are not recursed into but arrive one after another, so the codec's topSection,
 * currentToken, currentSection and layerIndex fields decide which object each later record belongs
 * to. Order in the file therefore matters: a Vertices or P record applies to whatever the latest
 * Model, Geometry, Texture, Material or Shape record opened. After each record, whatever its
 * handler did not read is skipped using position and propertyListLength, so the next pass starts
 * at a record header.
 */
package com.ixledex.model.reader.fbx;

import app.engine.BinaryCodecs;
import app.engine.BinaryCodecs.FbxAnimationCurveNode;
import app.engine.BinaryCodecs.FbxAnimationLayer;
import app.engine.BinaryCodecs.FbxAnimationStack;
import app.engine.BinaryCodecs.FbxChannel;
import app.engine.BinaryCodecs.FbxConnection;
import app.engine.BinaryCodecs.FbxDeformer;
import app.engine.BinaryCodecs.FbxGeometry;
import app.engine.BinaryCodecs.FbxKeyData;
import app.engine.BinaryCodecs.FbxMaterialData;
import app.engine.BinaryCodecs.FbxModelData;
import app.engine.BinaryCodecs.FbxNodeAttribute;
import app.engine.BinaryCodecs.FbxProperty;
import app.engine.BinaryCodecs.FbxShape;
import app.engine.BinaryCodecs.FbxTake;
import app.engine.BinaryCodecs.FbxTakeGroup;
import app.engine.BinaryCodecs.FbxTextureData;
import app.engine.BinaryCodecs.FbxToken;
import app.engine.BinaryCodecs.FbxVideoData;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

/**
 * Model reader chosen by file extension alone; read does all the parsing through one big switch on
 * the record name.
 */
public final class FbxReader implements IModelReader {
	/**
	 * Sets the model name and registers the stream location before opening anything, then closes
	 * the Stream in the finally block even when parsing throws, and only then calls finish and
	 * postProcess.
	 */
	@Override
	@SneakyThrows
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		BinaryCodecs reader = new BinaryCodecs();
		try {
			// The two try-with-resources blocks close the byte stream before the input stream, and
			// the outer finally closes the Stream after both.
			try ( InputStream inputStream = stream.open() ) {
				try ( IByteInputStream byteStream = IByteInputStream.of(inputStream, ByteOrder.nativeOrder()) ) {
					settings.fireStreamAccess_(stream);
					reader.settings = settings;
					reader.animated = settings.animated;

					// Header
					byteStream.readString(18);
					// The first 18 bytes are read as a string and discarded, and readHeader
					// consumes the rest of the file header before any record is read.
					reader.readHeader(byteStream, 9);

					while (true) {
						// Position is reset for each record, so it counts only the bytes this
						// record has consumed; listEnd and the final skip are both measured
						// against it.
						reader.position = 0;
						// The first tag is stored as a byte before the check, and a value of -1
						// ends the loop without reading a header.
						final int firstByte = reader.readTag(byteStream);
						reader.record.offsetByte0 = (byte) firstByte;
						if (firstByte == -1)
							break;
						// offsetByte1 is masked to the range 0 to 255, so the end-marker test
						// compares it unsigned with 188, while offsetByte0 keeps its signed byte
						// value for the comparison with -6.
						reader.record.offsetByte1 = reader.readTag(byteStream) & 0xff;
						reader.record.offsetByte2 = (byte) reader.readTag(byteStream);
						reader.readTag(byteStream);
						reader.record.numProperties = reader.readInt(byteStream);
						reader.record.propertyListLength = reader.readInt(byteStream);
						reader.record.nameLength = (byte) reader.readTag(byteStream);
						// End-of-records marker
						if (reader.record.offsetByte0 == -6 && reader.record.offsetByte1 == 188
								&& reader.record.offsetByte2 != 0 && reader.record.propertyListLength < 0)
							break;

						// Only records with a non-empty name are handled; a record whose name
						// length is zero consumes just its header.
						int nameLength = reader.record.nameLength & 0xff;
						if (nameLength > 0) {
							final var key = FbxToken.of( reader.readBytes(byteStream, nameLength) );
							// listEnd is where this record's property list ends. For example, if
							// position is 20 after the name and propertyListLength is 30, listEnd
							// is 50; a handler that reads 12 bytes leaves position at 32, and 18
							// bytes are skipped afterwards.
							final int listEnd = reader.position + reader.record.propertyListLength;
							final BinaryCodecs r = reader;
							final IByteInputStream is = byteStream;
							// valuesLeft is the record's declared property count and is never
							// decremented as values are read. For example, a count of 5 with a
							// 3-byte list throws, and a negative list length makes any positive
							// count throw.
							final int valuesLeft = r.record.numProperties;
							// Every property takes at least one byte of the property list.
							if (valuesLeft < 0 || valuesLeft > Math.max(r.record.propertyListLength, 0))
								throw new IOException("Invalid property count: " + valuesLeft);
							// limit has the same value as listEnd; object handlers pass limit to
							// readValues and animation handlers pass listEnd.
							final int limit = r.position + r.record.propertyListLength;
							// Names with no case here read nothing, and their whole property list
							// is skipped below.
							switch (key) {
								// Making SceneInfo the current token means its P records match no
								// owner in the property switch, so they no longer land on the
								// previous model.
								case SceneInfo: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
									}
									break;
								}
								// A version value below 6000, for example 5800, sets legacyFormat,
								// which lets geometry arrays be read without a LayerElement
								// section and enables the Children case; 7400 leaves it false.
								case FBXVersion: {
									int version = (Integer) reader.readValue(byteStream);
									reader.legacyFormat = version < 6000;
									break;
								}
								// Section headers such as Objects, Connections, Relations and
								// Takes only record the top section; their children follow as
								// later records.
								case Objects: {
									reader.topSection = FbxToken.Objects;
									break;
								}
								// Inside Objects a new model data object is appended and its
								// header values are read into it up to limit; inside a Take the
								// same name opens a take group instead, and currentToken stays
								// Take so Channel records still match.
								case Model: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.models.add(new FbxModelData());
										r.readValues(is, limit, r.currentModel());
									} else if (r.isIn(FbxToken.Takes) && r.currentToken == FbxToken.Take) {
										// With animation off no take group is created, and the
										// record's values are left for the final skip.
										if (!r.animated)
											break;
										// The group is added to the current take before its values
										// are read through currentTakeGroup().
										final FbxTakeGroup group = new FbxTakeGroup();
										r.currentTake().groups.add(group);
										r.readValues(is, limit, r.currentTakeGroup());
									}
									break;
								}
								case NodeAttribute: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.nodeAttributes.add(new FbxNodeAttribute());
										r.readValues(is, limit, r.currentNodeAttribute());
									}
									break;
								}
								case Geometry: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.geometries.add(new FbxGeometry());
										r.readValues(is, limit, r.lastGeometry());
									}
									break;
								}
								case Material: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.materials.add(new FbxMaterialData());
										r.readValues(is, limit, r.currentMaterial());
									}
									break;
								}
								case Video: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.videos.add(new FbxVideoData());
										r.readValues(is, limit, r.currentVideo());
									}
									break;
								}
								case Texture: {
									if (r.isIn(FbxToken.Objects)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										r.textures.add(new FbxTextureData());
										r.readValues(is, limit, r.currentTexture());
									}
									break;
								}
								case Connections: {
									r.topSection = FbxToken.Connections;
									break;
								}
								// Both forms start with a type value that is discarded. Connect
								// gives string ids, while C gives Long ids that are turned into
								// strings, so both yield a connection of string ids. For example,
								// a C record of type, 100L, 200L and a property name becomes
								// ("100", "200", that name).
								case C: case Connect: {
									if (r.isIn(FbxToken.Connections)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										FbxConnection connection = null;
										// currentToken was just set to key, so this test picks
										// between the two record forms.
										if (r.currentToken == FbxToken.Connect) {
											r.readValue(is); // type, ignore
											var idFrom = (String) r.readValue(is);
											var idTo = (String) r.readValue(is);
											// A fourth value, present when the record declares
											// more than three, names the target property;
											// otherwise it is null.
											String propertyTo = valuesLeft > 3 ? (String) r.readValue(is) : null;
											connection = new FbxConnection(idFrom, idTo, propertyTo);
										} else if (r.currentToken == FbxToken.C) {
											r.readValue(is); // type, ignore
											var idFrom = ((Long) r.readValue(is)).toString();
											var idTo = ((Long) r.readValue(is)).toString();
											String propertyTo = valuesLeft > 3 ? (String) r.readValue(is) : null;
											connection = new FbxConnection(idFrom, idTo, propertyTo);
										}
										if (connection != null)
											r.connections.add(connection);
									}
									break;
								}
								case Relations: {
									r.topSection = FbxToken.Relations;
									break;
								}
								// A record with at most one value carries no data after its name
								// and is skipped. Otherwise the first value is the property name,
								// and the current token picks which object receives the remaining
								// values.
								case P: case Property: {
									if (valuesLeft <= 1)
										break;
									final FbxProperty property = FbxProperty.of((String) r.readValue(is));
									if (property == FbxProperty.IGNORE)
										break;
									// Only Model, Texture and Material own properties here; under
									// any other current token the values are skipped.
									switch (r.currentToken) {
										case Model: {
											final FbxModelData data = r.currentModel();
											switch (property) {
												// transform.components packs translation into slots
												// 0 to 2, rotation into 3 to 5 and scaling into 6 to
												// 8; geometricTransform uses the same layout.
												case Lcl_Translation: {
													final Vec3 a = r.readVec3(is);
													data.transform.components[0] = a.x;
													data.transform.components[1] = a.y;
													data.transform.components[2] = a.z;
													break;
												}
												case Lcl_Rotation: {
													final Vec3 a = r.readVec3(is);
													data.transform.components[3] = a.x;
													data.transform.components[4] = a.y;
													data.transform.components[5] = a.z;
													break;
												}
												case Lcl_Scaling: {
													final Vec3 a = r.readVec3(is);
													data.transform.components[6] = a.x;
													data.transform.components[7] = a.y;
													data.transform.components[8] = a.z;
													break;
												}
												case GeometricTranslation: {
													final Vec3 a = r.readVec3(is);
													data.geometricTransform.components[0] = a.x;
													data.geometricTransform.components[1] = a.y;
													data.geometricTransform.components[2] = a.z;
													break;
												}
												case GeometricRotation: {
													final Vec3 a = r.readVec3(is);
													data.geometricTransform.components[3] = a.x;
													data.geometricTransform.components[4] = a.y;
													data.geometricTransform.components[5] = a.z;
													// The flag is true only when the property came from
													// a P record and false for a Property record.
													data.geometricTransform.rotationNeedsInvert = key == FbxToken.P;
													break;
												}
												case GeometricScaling: {
													final Vec3 a = r.readVec3(is);
													data.geometricTransform.components[6] = a.x;
													data.geometricTransform.components[7] = a.y;
													data.geometricTransform.components[8] = a.z;
													break;
												}
												case RotationPivot: {
													final Vec3 a = r.readVec3(is);
													data.transform.rotationPivot = a;
													break;
												}
												case RotationOffset: {
													final Vec3 a = r.readVec3(is);
													data.transform.rotationOffset = a;
													break;
												}
												case ScalingPivot: {
													final Vec3 a = r.readVec3(is);
													data.transform.scalingPivot = a;
													break;
												}
												case ScalingOffset: {
													final Vec3 a = r.readVec3(is);
													data.transform.scalingOffset = a;
													break;
												}
												case PreRotation: {
													final Vec3 a = r.readVec3(is);
													// An all-zero pre-rotation, like an all-zero
													// post-rotation below, is stored as null rather than
													// as a zero vector.
													data.transform.preRotation = !a.isZeroVector() ? a : null;
													break;
												}
												case PostRotation: {
													final Vec3 a = r.readVec3(is);
													data.transform.postRotation = !a.isZeroVector() ? a : null;
													break;
												}
											}
											break;
										}
										case Texture: {
											final FbxTextureData texture = r.currentTexture();
											switch (property) {
												// The name was already read, so valuesLeft - 2
												// values plus one more consume the rest. For
												// example, with 5 values the loop reads 3, then one
												// more, for 5 in all.
												case UVSet: {
													for (int i = 0; i < valuesLeft - 2; i++)
														r.readValue(is); // type, ignore
													r.readValue(is); // uv-set value, ignore
													break;
												}
											}
											break;
										}
										case Material: {
											final FbxMaterialData material = r.currentMaterial();
											switch (property) {
												// Colours are read with readColor and each factor
												// with readFloat; properties not listed here are
												// skipped.
												case DiffuseColor: {
													material.diffuseColor = r.readColor(is);
													break;
												}
												case SpecularColor: {
													material.specularColor = r.readColor(is);
													break;
												}
												case AmbientColor: {
													material.ambientColor = r.readColor(is);
													break;
												}
												case EmissiveColor: {
													material.emissiveColor = r.readColor(is);
													break;
												}
												case Opacity: {
													material.opacity = r.readFloat(is);
													break;
												}
												case SpecularFactor: {
													material.specularFactor = r.readFloat(is);
													break;
												}
												case ShininessExponent: {
													material.shininessExponent = r.readFloat(is);
													break;
												}
												case AmbientFactor: {
													material.ambientFactor = r.readFloat(is);
													break;
												}
												case DiffuseFactor: {
													material.diffuseFactor = r.readFloat(is);
													break;
												}
												case EmissiveFactor: {
													material.emissiveFactor = r.readFloat(is);
													break;
												}
											}
											break;
										}
									}
									break;
								}
								// Each child name becomes a connection from that child to the
								// current model's name, in the same idFrom to idTo direction that
								// C and Connect records produce.
								case Children: { // Legacy (FBX<6.0) support
									if (!r.legacyFormat)
										break;
									if (r.currentToken == FbxToken.Model) {
										final FbxModelData modelData = r.currentModel();
										// All child names are read before any connection is added.
										final String[] children = new String[valuesLeft];
										for (int i = 0; i < valuesLeft; i++)
											children[i] = (String) r.readValue(is);
										for (final String c : children)
											r.connections.add(new FbxConnection(c, modelData.name(), null));
									}
									break;
								}
								// The first Vertices record wins: once a shape or geometry has
								// vertices, later ones are left for the final skip.
								case Vertices: {
									if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
										final boolean convertToFloat = r.settings.options.isReaderFbxHighAccuracyDoubleConversion();
										// In a Shape section the values go to the current shape as
										// doubles; otherwise they go to the current geometry.
										if (r.animated && r.currentSection == FbxToken.Shape) {
											final FbxShape shape = r.currentShape();
											if (shape.vertices == null) {
												double[] values = null;
												// readValue can return three forms: a single Double,
												// after which every further value is read as a tag
												// plus a double, a float array, or a double array.
												// For example, with 6 values listed singly, the
												// first comes from readValue and the other 5 each
												// follow a type tag.
												if (valuesLeft != 0) {
													final Object obj = r.readValue(is);
													if (obj instanceof Double) {
														values = new double[valuesLeft];
														values[0] = (Double) obj;
														for (int i = 1; i < valuesLeft; i++) {
															r.readTag(is); // type, ignore
															values[i] = r.readDouble(is);
														}
													} else if (obj instanceof float[]) {
														final float[] floats = (float[]) obj;
														values = new double[floats.length];
														for (int i = 0; i < floats.length; i++)
															values[i] = floats[i];
													} else if (obj instanceof double[]) {
														values = (double[]) obj;
													}
												}
												shape.vertices = values;
											}
											// Closing the section here means shape Indexes,
											// Normals, UV and Colors records reach the shape only
											// if they come before its Vertices.
											r.currentSection = FbxToken.IGNORE;
										} else {
											final FbxGeometry geometry = r.currentGeometry();
											if (geometry.vertices == null) {
												// With the high-accuracy option, the first vertex
												// becomes the geometry's firstVertex base and only
												// offsets from it are stored as floats. For example,
												// the doubles 1000.25, 2000.5, 0, 1000.75, 2000.5, 1
												// give the base (1000.25, 2000.5, 0) and the offsets
												// 0, 0, 0, 0.5, 0, 1.
												if (convertToFloat) {
													final Vec3 base = geometry.firstVertex;
													final int l = valuesLeft;
													final BinaryCodecs rx = r;
													final IByteInputStream s = is;
													float[] a = null;
													// With zero values the vertices stay null, so a
													// later Vertices record for the same geometry can
													// still fill them.
													if (l == 0) {
														a = null;
													} else {
														final Object obj = rx.readValue(s);
														// In the single-value form the base is built from
														// the first three values as they arrive, and the
														// first three offsets hold only the rounding left
														// over after narrowing each value to float.
														if (obj instanceof Double) {
															a = new float[l];
															final double firstValue = (Double) obj;
															base.setX((float) firstValue);
															a[0] = (float) (firstValue - base.x);
															for (int i = 1; i < l; i++) {
																rx.readTag(s); // type, ignore
																final double value = rx.readDouble(s);
																if (i < 3) base.set(i, (float) value);
																a[i] = (float) (value - base.get(i % 3));
															}
														} else if (obj instanceof float[]) {
															// Arrays that are already float are stored unchanged
															// with a zero base, so their offsets equal their
															// absolute coordinates.
															base.setZero();
															a = (float[]) obj;
														} else if (obj instanceof double[]) {
															// Each value is taken relative to the base component
															// of its axis, i % 3.
															final double[] values = (double[]) obj;
															a = new float[values.length];
															if (a.length != 0) {
																base.set((float) values[0], (float) values[1], (float) values[2]);
																for (int i = 0; i < values.length; i++)
																	a[i] = (float) (values[i] - base.get(i % 3));
															}
														}
													}
													geometry.vertices = a;
												} else
													geometry.vertices = r.readFloatArray(is, valuesLeft);
											}
										}
									}
									break;
								}
								case Edges: {
									if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
										// Edges are not read
									}
									break;
								}
								// Like most geometry arrays, only the first polygon index array
								// per geometry is kept.
								case PolygonVertexIndex: {
									if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
										final FbxGeometry geometry = r.currentGeometry();
										if (geometry.polygonVertexIndex == null)
											geometry.polygonVertexIndex = r.readIntArray(is, valuesLeft);
									}
									break;
								}
								// Outside legacy files, smoothing is read only inside a
								// LayerElementSmoothing section.
								case Smoothing: {
									if ((r.legacyFormat || r.currentSection == FbxToken.LayerElementSmoothing)
										&& (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry)) {
										final FbxGeometry geometry = r.currentGeometry();
										if (geometry.smoothing == null)
											geometry.smoothing = r.readIntArray(is, valuesLeft);
									}
									break;
								}
								case Visibility: {
									if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
										// Visibility is not read
									}
									break;
								}
								// Outside legacy files, colours belong to the geometry only inside
								// a LayerElementColor section; in a Shape section they are stored
								// on the shape instead.
								case Colors: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementColor) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (geometry.colors == null)
												geometry.colors = r.readFloatArray(is, valuesLeft);
										}
									} else if (r.animated && r.currentSection == FbxToken.Shape) {
										final FbxShape shape = r.currentShape();
										if (shape.edges == null)
											shape.edges = r.readFloatArray(is, valuesLeft); // TODO This actually encodes colors.
									}
									break;
								}
								case ColorIndex: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementColor) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (geometry.colorIndexes == null)
												geometry.colorIndexes = r.readIntArray(is, valuesLeft);
										}
									}
									break;
								}
								// Normals are read only when the reader option enables them;
								// otherwise the array is skipped for geometries and shapes alike.
								case Normals: {
									if (r.settings.options.isReaderFbxNormals()) {
										if (r.legacyFormat || r.currentSection == FbxToken.LayerElementNormal) {
											if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
												final FbxGeometry geometry = r.currentGeometry();
												if (geometry.normals == null)
													geometry.normals = r.readFloatArray(is, valuesLeft);
											}
										} else if (r.animated && r.currentSection == FbxToken.Shape) {
											final FbxShape shape = r.currentShape();
											if (shape.normals == null)
												shape.normals = r.readFloatArray(is, valuesLeft);
										}
									}
									break;
								}
								// UV set names, like UV and UVIndex arrays, are keyed by the
								// layerIndex set by the latest LayerElementUV record, and the
								// first entry per layer is kept.
								case Name: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementUV) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (!geometry.names.containsKey(r.layerIndex))
												geometry.names.put(r.layerIndex, (String) r.readValue(is));
										}
									}
									break;
								}
								case UV: case TextureUV: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementUV) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (!geometry.uvs.containsKey(r.layerIndex))
												geometry.uvs.put(r.layerIndex, r.readFloatArray(is, valuesLeft));
										}
									} else if (r.animated && r.currentSection == FbxToken.Shape) {
										final FbxShape shape = r.currentShape();
										if (!shape.uvs.containsKey(r.layerIndex))
											shape.uvs.put(r.layerIndex, r.readFloatArray(is, valuesLeft));
									}
									break;
								}
								case UVIndex: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementUV) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (!geometry.uvIndexes.containsKey(r.layerIndex))
												geometry.uvIndexes.put(r.layerIndex, r.readIntArray(is, valuesLeft));
										}
									}
									break;
								}
								case Materials: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementMaterial) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											if (geometry.materials == null)
												geometry.materials = r.readIntArray(is, valuesLeft);
										}
									}
									break;
								}
								// The array is always read, even when it is then dropped. A later
								// array of equal length only fills entries that are still
								// negative; for example, {-1, 2} merged with {5, 7} gives {5, 2}.
								case TextureId: {
									if (r.legacyFormat || r.currentSection == FbxToken.LayerElementTexture) {
										if (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) {
											final FbxGeometry geometry = r.currentGeometry();
											final int[] b = r.readIntArray(is, valuesLeft);
											if (geometry.textureIds == null) {
												geometry.textureIds = b;
											} else if (b.length == geometry.textureIds.length) {
												for (int i = 0; i < b.length; i++)
													if (geometry.textureIds[i] < 0)
														geometry.textureIds[i] = b[i];
											}
										}
									}
									break;
								}
								case FileName: {
									if (r.currentToken == FbxToken.Texture) {
										final FbxTextureData texture = r.currentTexture();
										texture.fileName = (String) r.readValue(is);
									}
									break;
								}
								case RelativeFilename: {
									if (r.currentToken == FbxToken.Texture)
										r.currentTexture().relativeFileName = (String) r.readValue(is);
									else if (r.currentToken == FbxToken.Video)
										r.currentVideo().relativeFilePath = (String) r.readValue(is);
									break;
								}
								case Filename: {
									if (r.currentToken == FbxToken.Video)
										r.currentVideo().filePath = (String) r.readValue(is);
									break;
								}
								case Content: {
									if (r.currentToken == FbxToken.Video && valuesLeft > 0)
										r.currentVideo().content = (byte[]) r.readValue(is);
									break;
								}
								// A layer element switches currentSection without changing
								// currentToken, so the geometry stays the owner of the arrays that
								// follow.
								case LayerElementNormal: case LayerElementUV: case LayerElementColor:
								case LayerElementTransparentUV: case LayerElementMaterial:
								case LayerElementTexture: case LayerElementSmoothing:
								case LayerElementTransparentTextures: {
									// Only LayerElementUV changes layerIndex, taking its first
									// value or 0 when it has none; other layer elements keep the
									// previous index.
									if (key == FbxToken.LayerElementUV) {
										if (valuesLeft > 0)
											r.layerIndex = (Integer) r.readValue(is);
										else
											r.layerIndex = 0;
									}
									r.currentSection = key;
									break;
								}
								case TypeFlags: {
									if (r.currentToken == FbxToken.Model)
										r.currentModel().preferredName = (String) r.readValue(is);
									else if (r.currentToken == FbxToken.NodeAttribute) {
										final FbxNodeAttribute attribute = r.currentNodeAttribute();
										attribute.typeName = (String) r.readValue(is);
									}
									break;
								}
								// The current token changes even with animation off, so later
								// Indexes, Weights and Transform records then read nothing.
								case Deformer: case SubDeformer: {
									r.currentToken = key;
									r.currentSection = FbxToken.IGNORE;
									if (r.animated) {
										r.deformers.add(new FbxDeformer());
										r.readValues(is, limit, r.currentDeformer());
									}
									break;
								}
								// Indexes go to the current deformer under a Deformer or
								// SubDeformer token, and to the current shape only while a Shape
								// section is open.
								case Indexes: {
									if (r.animated)
										if (r.currentToken == FbxToken.Deformer || r.currentToken == FbxToken.SubDeformer)
											r.currentDeformer().indexes = r.readIntArray(is, valuesLeft);
										else if ((r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry) && r.currentSection == FbxToken.Shape)
											r.currentShape().indexes = r.readIntArray(is, valuesLeft);
									break;
								}
								case Weights: {
									if (r.animated)
										r.currentDeformer().weights = r.readFloatArray(is, valuesLeft);
									break;
								}
								case Transform: {
									if (r.animated)
										r.currentDeformer().transform = r.readDoubleArray(is, valuesLeft);
									break;
								}
								case TransformLink: {
									if (r.animated)
										r.currentDeformer().transformLink = r.readDoubleArray(is, valuesLeft);
									break;
								}
								// The shape's header values are read before the section becomes
								// Shape, which routes the following Indexes, Vertices, Normals, UV
								// and Colors records to it.
								case Shape: {
									if (r.animated && (r.currentToken == FbxToken.Model || r.currentToken == FbxToken.Geometry)) {
										final FbxGeometry geometry = r.currentGeometry();
										geometry.shapes.add(new FbxShape());
										r.readValues(is, limit, r.currentShape());
										r.currentSection = FbxToken.Shape;
									}
									break;
								}
								// Each animation object is appended and then filled from its
								// header values; KeyTime and KeyValueFloat records fill the most
								// recently added curve.
								case AnimationStack: {
									r.currentToken = key;
									r.currentSection = FbxToken.IGNORE;
									if (r.animated) {
										r.animationStacks.add(new FbxAnimationStack());
										r.readValues(is, listEnd, r.animationStacks.get( r.animationStacks.size() - 1 ));
									}
									break;
								}
								case AnimationLayer: {
									r.currentToken = key;
									r.currentSection = FbxToken.IGNORE;
									if (r.animated) {
										r.animationLayers.add(new FbxAnimationLayer());
										r.readValues(is, listEnd, r.animationLayers.get( r.animationLayers.size() - 1 ));
									}
									break;
								}
								case AnimationCurveNode: {
									r.currentToken = key;
									r.currentSection = FbxToken.IGNORE;
									if (r.animated) {
										r.curveNodes.add( new FbxAnimationCurveNode() );
										r.readValues(is, listEnd, r.curveNodes.get( r.curveNodes.size() - 1 ));
									}
									break;
								}
								case AnimationCurve: {
									r.currentToken = key;
									r.currentSection = FbxToken.IGNORE;
									if (r.animated) {
										r.curves.add( new FbxKeyData() );
										r.readValues(is, listEnd, r.currentCurve());
									}
									break;
								}
								case KeyTime: {
									if (r.animated)
										r.currentCurve().times = r.readLongArray(is, valuesLeft);
									break;
								}
								case KeyValueFloat: {
									if (r.animated)
										r.currentCurve().values = r.readFloatArray(is, valuesLeft);
									break;
								}
								case Takes: {
									r.topSection = FbxToken.Takes;
									break;
								}
								case Take: {
									if (r.isIn(FbxToken.Takes)) {
										r.currentToken = key;
										r.currentSection = FbxToken.IGNORE;
										if (r.animated) {
											r.takes.add(new FbxTake());
											r.readValues(is, limit, r.currentTake());
										}
									}
									break;
								}
								// Channels nest, so each one is pushed onto the group's channel
								// stack, and its transform type comes from an entry further down
								// that stack.
								case Channel: {
									if (r.currentToken != FbxToken.Take)
										break;
									if (!r.animated)
										break;
									final FbxTakeGroup group = r.currentTakeGroup();
									if (group == null)
										break;
									final FbxChannel channel = new FbxChannel();
									r.readValues(is, listEnd, channel);
									group.channels.push(channel);
									// The parent channel on the stack tells the transform type (T, R or S)
									final int depth = group.axisIndex();
									int component;
									if (!group.channels.isEmpty() && depth >= 0) {
										// For example, if two channels are on the stack and
										// axisIndex() returns 0, the entry at index 0 is read; if
										// it is named R, the new channel goes to
										// channelsByType[1][0].
										final String type = group.channels.get(group.channels.size() - 2 - depth).name();
										component = type.equals("T") ? 0 : type.equals("R") ? 1 : type.equals("S") ? 2 : -1;
									} else
										component = -1;
									final int axis = group.axisIndex();
									// Each component and axis slot may be filled once per group; a
									// second channel for the same slot throws.
									if (component >= 0 && axis >= 0) {
										if (group.channelsByType[component][axis] != null)
											throw new RuntimeException();
										group.channelsByType[component][axis] = channel;
									}
									break;
								}
								// Default, KeyCount and Key apply only when the current channel
								// belongs to the current take group.
								case Default: {
									if (r.currentToken != FbxToken.Take)
										break;
									if (!r.animated)
										break;
									final FbxChannel channel = r.currentChannel();
									if (channel == null || !r.currentTakeGroup().contains(channel))
										break;
									// The value is read as a Double and narrowed to float.
									channel.defaultValue = (float) (double) (Double) r.readValue(is);
									break;
								}
								case KeyCount: {
									if (r.currentToken != FbxToken.Take)
										break;
									if (!r.animated)
										break;
									final FbxChannel channel = r.currentChannel();
									if (channel == null || !r.currentTakeGroup().contains(channel))
										break;
									channel.keyCount = (Integer) r.readValue(is);
									break;
								}
								// Keys need a KeyCount record earlier in the same channel, since
								// keyCount sizes the arrays.
								case Key: {
									if (r.currentToken != FbxToken.Take)
										break;
									if (!r.animated)
										break;
									final FbxChannel channel = r.currentChannel();
									if (channel == null || !r.currentTakeGroup().contains(channel))
										break;
									// Each key takes at least one byte, so the count cannot exceed
									// the bytes left in the list. For example, a count of 10 with
									// 6 bytes left throws.
									final int keyCount = channel.keyCount;
									if (keyCount < 0 || keyCount > Math.max(listEnd - r.position, 0))
										throw new IOException("Invalid key count: " + keyCount);
									channel.keyData = new FbxKeyData();
									channel.keyData.times = new long[keyCount];
									channel.keyData.values = new float[keyCount];
									// Each key is a long time followed by a Double value; if the
									// list runs out first, the remaining slots keep zero.
									for (int i = 0; r.position < listEnd && i < keyCount; i++) {
										final Long time = r.readLong(is);
										final Double value = (Double) r.readValue(is);
										channel.keyData.times[i] = time;
										channel.keyData.values[i] = value.floatValue();
									}
									break;
								}
							}
							// Skipping to listEnd keeps the stream aligned on the next record
							// header; if a handler read past listEnd, nothing is skipped.
							if (listEnd > r.position) { // Skip what we're not reading, if any.
								final int skipped = listEnd - r.position;
								byteStream.skip(skipped);
								r.position += skipped;
							}
						}
					}
				}
			}
		} finally {
			// Closing here runs whether the loop ended normally or threw.
			stream.close();
		}

		// Only after every record is read and the stream is closed does the collected data go to
		// finish, followed by postProcess.
		reader.finish(model);
		settings.postProcess(model);
	}

	/**
	 * Support is decided by the extension alone, compared case-insensitively, so "FBX" is
	 * accepted; the file content is not checked.
	 */
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "fbx".equalsIgnoreCase(settings.getFormatExtension());
	}
}
