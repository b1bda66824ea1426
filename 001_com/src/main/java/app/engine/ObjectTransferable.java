package app.engine;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.rmi.Remote;

/**
 * All three offered flavors share the serialized-object MIME type, so the representation class
 * alone decides between text and the value itself.
 */
public final class ObjectTransferable implements Transferable {
	//***---   Attributen   ---***//
	
	/** De waarde waarnaar wordt verwezen. */  private final Object value;
	/** Dataflavor-objecten. */  private final DataFlavor[] flavors;
	
	
	//***---   Implementatie van Transferable   ---***//
	
	/** @return  Of er een gegeven DataFlavor wordt ondersteund door de klasse. */
	@Override public final boolean isDataFlavorSupported(DataFlavor flavor) {
		for(int i = 0; i < flavors.length; i++)  if(flavors[i].equals(flavor))  return true;
		return false;
	}
	
	/** @return  De flavors die deze klasse ondersteunt. */
	@Override public final DataFlavor[] getTransferDataFlavors() {
		// The internal array is returned, so changing its entries changes what
		// isDataFlavorSupported accepts.
		return flavors;
	}
	
	/** @return  De data voor een gegeven flavor. */
	@Override public final Object getTransferData(DataFlavor flavor) {
		// Any primary or sub type other than application/x-java-serialized-object yields null,
		// whatever the representation class.
		String type = flavor.getPrimaryType() + "/" + flavor.getSubType();
		if(type.equals("application/x-java-serialized-object")) {
			if(String.class.isAssignableFrom(flavor.getRepresentationClass()))  return value.toString();
			if(Remote.class.isAssignableFrom(flavor.getRepresentationClass()))  return value instanceof Remote ? value : null;
			return value;
		}
		return null;
	}
	
	
	//***---   Constructoren   ---***//
	
	/** Construeert een transferable voor een gegeven waarde. */
	public ObjectTransferable(Object value) {
		this.value = value;
		this.flavors = new DataFlavor[] {
			new DataFlavor(Object.class, null),
			new DataFlavor(Remote.class, null),
			DataFlavor.stringFlavor
		};
	}
}
