package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Manage supported protocol provider. Define most known protocols. 
 *
 */
public final class Protocols {

    /***
     * URL File protocol name prefix 'file:'.
     */
    public static final String FILE_PROTOCOL = "file:";

    /***
     * URL HTTP protocol name 'http://'.
     */
    public static final String HTTP_PROTOCOL = "http://";

    /***
     * URL HTTPS protocol name 'https://'.
     */
    public static final String HTTPS_PROTOCOL = "https://";

    /***
     * URL FTP protocol name 'ftp://'.
     */
    public static final String FTP_PROTOCOL = "ftp://";

    /***
     * URL protocol used to access a compressed file in jar file format.
     * Designate the compressed file as a single file and need to be used in
     * conjunction with the file protocol for the jar file
     * e.g. jar:file://c:/abc.jar!/file.bin
     */
    public static final String JAR_PROTOCOL = "jar:";

    /***
     * URL protocol used to access a compressed file in zip file format.
     * Designate the compressed file as a single file and need to be used in
     * conjunction with the file protocol for the zip file
     * e.g. zip:file://c:/abc.zip!/file.bin
     */
    public static final String ZIP_PROTOCOL = "zip:";

    /***
     * URL jar zip protocol inner protocol separator '!/'
     */
    public static final String JARZIP_PROTOCOL_SPEARATOR = "!/";

    /***
     * URL protocol used to access a compressed gzip file.
     * In order for the URL to represent the output file, the gzip file
     * extension '.gz' is removed.
     */
    public static final String GZ_PROTOCOL = "gz:";
    protected static final String GZ_EXT = ".gz";

    /***
     * URL protocol used to access a compressed LZMA file.
     * In order for the URL to represent the output file, the LZMA file
     * extension '.lzma' is removed.
     */
    public static final String LZMA_PROTOCOL = "lzma:";
    protected static final String LZMA_EXT = ".lzma";

    /***
     * The io can't be obtained as a URL in this implementation.
     */
    protected static final String openUrlNotSupported = "openURL not available";

    /**
     * Describe a protocol system able to manage specifics urls formats.
     * @see Stream to plug protocols
     */
    public interface Protocol {
   
        /***
         * Check is this protocol is provider to manage the url protocol.
         * @param url of the resource
         * @return true if the protocol can manage the url
         */
        public abstract boolean isCompatible(String url);

        /**
         * Open a readable byte input stream on the resource designed by the URL.
         * @param url to access the resource
         * @param headerOnly urlStream feature.
         *                   Provide a stream with full content access if false.
         *                   If possible, only provide the file length and name if true.
         *                   This information is provided in ProtocolStream.
         * @return stream on resource designed by the URL
         * @throws IOException if any while reading
         * @see Stream
         */
        public abstract ProtocolStream openStream(String url, boolean headerOnly) throws IOException;
   
        /**
         * Open a output stream on the resource designed by the URL.
         * @param url resource url
         * @return output stream to write to the resource
         * @throws IOException if any probleme about resource access
         */
        public abstract OutputStream openOut(String url) throws IOException;

        /**
         * Transform a node url into the default expected file name.
         * @param url to produce expected name
         * @return a guessed file name
         */
        public abstract String getExpectedName(String url);

        /**
         * Resolve a resource url as an URL object.
         * @param url is the url resource to access
         * @param allowNotCreate flag forwarded by the caller
         * @return expected url of the resource
         * @throws IOException if any problem to obtain the URL
         */
        public abstract URL openURL(String url, boolean allowNotCreate) throws IOException;
    }

    /**
     * Define a node stream which follow a specific IOProvider.
     * a node stream it the raw data and some addionals informations:
     *  name (core name),
     *  size,
     *  timeStamp.
     */
    public static class ProtocolStream {

        /**
         * Node extracted entry stream
         */
        public final InputStream is;

        /**
         * Node extracted size data
         */
        public final long size;

        /**
         * Node extracted name
         */
        public final String name;

        /**
         * Node extracted time stamp
         */
        public final long timeStamp;

        /**
         * Create a new ProtocolStream instance.
         * @param stream is the parsed stream
         * @param size is the parsed stream size
         * @param timeStamp is the parsed stream timeStamp
         * @param name is the parsed stream name
         */
        public ProtocolStream(final InputStream stream, final long size, final long timeStamp, final String name) {
            // size is -1 when urlToStream cannot learn the length and is the compressed size for
            // zip or jar entries. timeStamp is 0 when unknown, and name is null for plain URL
            // streams.
            super();
            this.is = stream;
            this.size = size;
            this.timeStamp = timeStamp;
            this.name = name;
        }
    }

    /***
     * Registered protocol implementations
     */
    protected final Array<Protocol> protocols;

    /***
     * Singleton instance.
     */
    private static volatile Protocols instance;


    /**
     * Access to the only instance necessary.
     *
     *  operation are thread safe but the instance will be unique every time.
     * @return unique Protocols instance
     */
    public final static Protocols get() {
        // Double-checked lazy creation: the volatile field is read without a lock, and only the
        // first callers take initialize()'s lock.
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /***
     * Thread safe initialization of the instance. Ensure right instance initialization.
     */
    private synchronized static final void initialize() {
        // Checked again under the lock so two racing callers build only one instance. The field is
        // set only after every protocol is registered, so no thread sees a half-filled list.
        if (instance == null) {
            final Protocols protos = new Protocols();
            protos.registerAllProtocols();
            instance = protos;
        }
    }

    /***
     * Create the new Protocols instance.<br>
     * Only one instance should be necessary in order to define framework
     * protocol handler.<br>
     */
    private Protocols() {
        // Entries stay in registration order, and register() relies on that order.
        protocols = new Array<Protocols.Protocol>();
    }

    /**
     * Register all necessary protocols.
     * All protocol are added to the instance.
     */
    public final void registerAllProtocols() {
        // ClasspathFileProtocol accepts every url, so it is registered last, after all the
        // prefix-based protocols.
        registerFileProtocol();
        registerHttpProtocol();
        registerHttpsProtocol();
        registerFtpProtocol();
        registerJarProtocol();
        registerZipProtocol();
        registerGzProtocol();
        registerLzmaProtocol();
        registerClasspathAndFileSystemProtocol();
    }

    /**
    * Reset all protocols support.
    */
    public final void unregisterAllProtocols() {
        // The singleton stays non-null, so get() keeps returning this now empty instance and never
        // registers the defaults again.
        protocols.clear();
    }

    /**
     * Register a new protocol.<br>
     * The protocol is inserted ahead of the last registered protocol.
     * @param proto to add
     */
    public final void register(final Protocol proto) {
        // With the 9 default protocols, index is 8. get(7) is the LzmaProtocol, so index stays 8,
        // the new protocol lands at 8, and the ClasspathFileProtocol moves to 9.
        int index = Math.max(protocols.size() - 1, 0);
        final int l = protocols.size();
        if (l > 1) {
            if (!(proto instanceof ClasspathFileProtocol) && protocols.get(index - 1) instanceof ClasspathFileProtocol) {
                index--;
            }
        }
        protocols.add(index, proto);
    }

    /**
     * Remove the given protocol from supported protocols.
     * @param proto to remove
     * @return true if protocol has been removed
     */
    public final boolean unregister(final Protocol proto) {
        return protocols.remove(proto);
    }

    /***
     * Register java 'file:' protocol used by core framework
     *  if raw io based on file system are needed.
     */
    public final void registerFileProtocol() {
        protocols.add(new PrefixUrlProtocol(FILE_PROTOCOL));
    }

    /***
     * Register java 'http://' protocol used by core framework
     *  if raw io based on http accesses are needed.
     */
    public final void registerHttpProtocol() {
        protocols.add(new PrefixUrlProtocol(HTTP_PROTOCOL));
    }

    /**
     * Register java 'https://' protocol used by core framework
     *  if raw io based on https accesses are needed.
     */
    public final void registerHttpsProtocol() {
        protocols.add(new PrefixUrlProtocol(HTTPS_PROTOCOL));
    }

    /**
     * Register java 'ftp://' protocol used by core framework
     *  if raw io based on ftp accesses are needed.
     */
    public final void registerFtpProtocol() {
        protocols.add(new PrefixUrlProtocol(FTP_PROTOCOL));
    }

    /**
     * Register java 'jar:' protocol used by core framework
     *  if raw io based on compressed jar file accesses are needed.
     * jar:url!/zipEntry
     */
    public final void registerJarProtocol() {
        protocols.add(new JarZipProtocol(JAR_PROTOCOL));
    }

    /**
     * Register java 'zip:' protocol used by core framework
     *  if raw io based on compressed zip file accesses are needed.
     */
    public final void registerZipProtocol() {
        protocols.add(new JarZipProtocol(ZIP_PROTOCOL));
    }

    /**
     * Register java 'gz:' protocol used by core framework
     *  if raw io based on gzip file accesses are needed.
     */
    public final void registerGzProtocol() {
        protocols.add(new GzipProtocol());
    }

    /**
     * Register java 'lzma:' protocol used by core framework
     *  if raw io based on lzma file accesses are needed.
     */
    public final void registerLzmaProtocol() {
        protocols.add(new LzmaProtocol());
    }

    /***
     * Register java classpath stream protocol used by core framework
     *  if raw io based on classpath or file system accesses are needed.
     *
     * This protocol accepts every url.
     */
    public final void registerClasspathAndFileSystemProtocol() {
        // Its isCompatible always returns true.
        protocols.add(new ClasspathFileProtocol());
    }

    /***
     * Fallback protocol handler reading absolute paths from the classpath,
     * otherwise from the file system.
     */
    final static class ClasspathFileProtocol implements Protocol {

        /**
         * Built only by registerClasspathAndFileSystemProtocol. register() finds it with
         * instanceof.
         */
        private ClasspathFileProtocol() {
            super();
        }
        
        @Override
        public final boolean isCompatible(final String url) {
            return true;
        }

        @Override
        @SuppressWarnings("resource")
        public final URL openURL(final String url, final boolean allowNotCreate) throws IOException {
            URL uri = null;

            // A path with a leading slash is looked up on the classpath first. A relative path, or
            // an absolute one with no classpath resource, becomes a file path resolved against the
            // working directory.
            if (isAbsolutePath(url)) {
                uri = ParserUtils.getResource(url);
            }
            if (uri == null) {
                // File.toURI does not require the file to exist, so this returns a URL even for a
                // missing file.
                uri = new File(url).toURI().toURL();
            }
            return uri;
        }

        @Override
        public final ProtocolStream openStream(final String url, final boolean headerOnly) throws IOException {
            if (isAbsolutePath(url)) {
                final URL u = ParserUtils.getResource(url);
                if (u != null) {
                    return urlToStream(u, headerOnly);
                }
            }

            // For a missing file, length() and lastModified() return 0. FileInputStream then
            // throws FileNotFoundException, so no ProtocolStream carries those zeros.
            final File file = new File(url);
            final long size  = file.length();
            final long timeStamp = file.lastModified();
            return new ProtocolStream(new FileInputStream(file), size, timeStamp, file.getName());
        }

        @Override
        public final OutputStream openOut(final String url) throws IOException {
            // A classpath resource cannot be written. An absolute path with no classpath match is
            // written as a plain file.
            if (isAbsolutePath(url)) {
                final URL resource = ParserUtils.getResource(url);
                if (resource != null) {
                    throw notSupported(url);
                }
            }
            final File file = new File(url);
            final File parentFile = file.getParentFile();
            if (parentFile != null) {
                // The mkdirs result is ignored. If the folders cannot be made, FileOutputStream
                // reports it as FileNotFoundException.
                parentFile.mkdirs();
            }
            return new FileOutputStream(file);
        }

        @Override
        public final String getExpectedName(final String url) {
            return new Stream(url).getName();
        }

        private final static boolean isAbsolutePath(final String path) {
            // Only a leading '/' counts as absolute, so "C:\x" goes to the file system. An empty
            // string throws StringIndexOutOfBoundsException.
            return path.charAt(0) == '/' ? true : false; 
        }
    }

    /***
     * gz: internal protocol handler and provider.
     * Connect to the gzip inputStream. Don't use openUrl as java.util.zip.GZIPInputStream is used.
     * The file name is simple removing the '.gz' extension if defined.
     */
    final static class GzipProtocol implements Protocol {

        private GzipProtocol() {
            super();
        }
        
        @Override
        public final boolean isCompatible(final String url) {
            // The match is case-sensitive, so "GZ:a.gz" is not accepted, although getExpectedName
            // strips the prefix in any case.
            return url.startsWith(GZ_PROTOCOL);
        }

        @Override
        public final URL openURL(final String url, final boolean allowNotCreate) throws IOException {
            throw new IOException(openUrlNotSupported);
        }

        @SuppressWarnings("resource")
		@Override
        public final ProtocolStream openStream(final String url, final boolean headerOnly) throws IOException {
            // For "gz:data/map.bin.gz", the inner resource is "data/map.bin.gz" and the reported
            // name is "map.bin".
            final String resource = url.substring(GZ_PROTOCOL.length()); // shift from "gz:" as the name is the protocol only.
            final Stream s = new Stream(resource);
            s.removeCacheStreamCallback();
            try {
                final InputStream extractedStream = s.open(headerOnly);
                final long ts = s.getInputStreamTimeStamp();
                final long size = s.getInputStreamSize();
                String name = s.getInputStreamName();
                // Case-insensitive: "MAP.GZ" becomes "MAP". A name without the extension is kept
                // as is.
                if (name.toLowerCase().endsWith(GZ_EXT)) {
                    name = name.substring (0, name.length ()-GZ_EXT.length());
                }
                // Header mode hands back the compressed source undecoded. In both modes, size and
                // timestamp describe the compressed file, not the inflated data.
                if (headerOnly) {
                    return new ProtocolStream(extractedStream, size, ts, name);
                } else {
                    // GZIPInputStream reads the gzip header in its constructor, so a non-gzip
                    // source fails here and is closed by the catch below.
                    return new ProtocolStream(new GZIPInputStream(extractedStream), size, ts, name);
                }
            } catch (final IOException e) {
                // Closes the inner Stream so a failed open does not leave the source open.
                s.close();
                throw e;
            }
        }

        @Override
        public final OutputStream openOut(final String url) throws IOException {
            final String resource = url.substring(GZ_PROTOCOL.length()); // shift from "gz:" as the name is the protocol only.
            final Stream os = new Stream(resource);
            // The gzip trailer is written only when the returned stream is finished or closed.
            return new GZIPOutputStream(os.openOut());
        }

        @Override
        public final String getExpectedName(String url) {
            // Accepts the url with or without the "gz:" prefix.
            if (url.toLowerCase().startsWith(GZ_PROTOCOL)) {
                url = url.substring(GZ_PROTOCOL.length()); // shift from 'gz:' as the name is the protocol only.
            }
            if (url.toLowerCase().endsWith(GZ_EXT)) {
                url = url.substring(0, url.length()-GZ_EXT.length());
            }
            return new Stream(url).getExpectedName();
        }
    }

    /***
     * lzma: internal protocol handler and provider.
     * Connect to the lzma inputStream. Don't use openUrl as LZMA.LzmaInputStream is loaded by reflection.
     * The file name is simple removing the '.lzma' extension if defined.
     */
    final static class LzmaProtocol implements Protocol {

        private LzmaProtocol() {
            super();
        }
        
        @Override
        public final boolean isCompatible(final String url) {
            return url.startsWith(LZMA_PROTOCOL);
        }

        @Override
        public final URL openURL(final String url, final boolean allowNotCreate) throws IOException {
            throw new IOException(openUrlNotSupported);
        }

        @SuppressWarnings("resource")
		@Override
        public final ProtocolStream openStream(final String url, final boolean headerOnly) throws IOException {
            final String resource = url.substring(LZMA_PROTOCOL.length()); // shift from "lzma:" as the name is the protocol only.
            final Stream s = new Stream(resource);
            s.removeCacheStreamCallback();
            try {
                // Looked up by reflection, so the LZMA reader is needed only at run time. Reader
                // and writer use different class names, so each must be present on its own.
                final Class<?> clazz = Class.forName("LZMA.LzmaInputStream");
                final Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[] {InputStream.class});
                final InputStream extractedStream = s.open(headerOnly);
                final long ts = s.getInputStreamTimeStamp();
                final long size = s.getInputStreamSize();
                String name = s.getInputStreamName();
                if (name.toLowerCase().endsWith(LZMA_EXT)) {
                    name = name.substring (0, name.length ()-LZMA_EXT.length());
                }
                if (headerOnly) {
                    return new ProtocolStream(extractedStream, size, ts, name);
                } else {
                    // An exception from the constructor arrives wrapped in
                    // InvocationTargetException and is converted below like any other failure.
                    final Object lzmaInputStream = constructor.newInstance(new Object[] {extractedStream});
                    return new ProtocolStream((InputStream) lzmaInputStream, size, ts, name);
                }
            } catch (final Throwable t) {
                // Catching Throwable also covers a missing class or constructor, so callers always
                // get an IOException and the source is closed.
                s.close();
                throw ParserUtils.toIOException(t);
            }
        }

        @Override
        public final OutputStream openOut(final String url) throws IOException {
            final String resource = url.substring(LZMA_PROTOCOL.length()); // shift from "lzma:" as the name is the protocol only.
            try {
                // This is a different class name from the reader in openStream.
                final Class<?> clazz = Class.forName("net.contrapunctus.lzma.LzmaOutputStream");
                final Constructor<?> contructor = clazz.getDeclaredConstructor(new Class[] {OutputStream.class});
                final Stream os = new Stream(resource);
                final Object lzmaoutputStream = contructor.newInstance(new Object[] {os.openOut()});
                return (OutputStream) lzmaoutputStream;
            } catch (final Throwable t) {
                throw ParserUtils.toIOException(t);
            }
        }

        @Override
        public final String getExpectedName(String url) {
            if (url.toLowerCase().startsWith(LZMA_PROTOCOL)) {
                url = url.substring(LZMA_PROTOCOL.length()); // shift from 'lzma:' as the name is the protocol only.
            }
            if (url.toLowerCase().endsWith(LZMA_EXT)) {
                url = url.substring(0, url.length()-LZMA_EXT.length());
            }
            return new Stream(url).getExpectedName();
        }
    }
    
    /***
     * jar property file IO provider.
     * Open a zip or jar file from a connection and access a specific entry.<br>
     * Input stream and zip entry must be closed for every resource or close the zip stream to free it all. 
     */
    final static class JarZipProtocol implements Protocol {
        
        private String prefix;

        /**
         * prefix is "jar:" or "zip:"; both share this handler.
         */
        JarZipProtocol(final String prefix) {
            super();
            this.prefix = prefix;
        }

        @Override
        public final boolean isCompatible(final String url) {
            // Both the prefix and "!/" are required. "zip:file:a.zip" without an entry part is
            // left to other protocols.
            return url.startsWith(prefix) && url.contains(JARZIP_PROTOCOL_SPEARATOR);
        }

        @Override
        public final URL openURL(final String url, final boolean allowNotCreate) throws IOException {
            throw new IOException(openUrlNotSupported);
        }

        @Override
        public final ProtocolStream openStream(final String url, final boolean headerOnly) throws IOException {
            // lastIndexOf splits at the last "!/". For "zip:file:/x/a.zip!/dir/f.bin", the
            // provider is "file:/x/a.zip" and the entry is "dir/f.bin". Earlier "!/" stay in the
            // provider, so it can itself be a jar or zip url.
            final int separator = url.lastIndexOf(JARZIP_PROTOCOL_SPEARATOR);
            final String zipProvider = url.substring(prefix.length(), separator); // shift from prefix
            final String entryName  = url.substring(separator + JARZIP_PROTOCOL_SPEARATOR.length());
            final Stream extractedStream = new Stream(zipProvider);
            extractedStream.removeCacheStreamCallback();
            long size, timeStamp;
            // use basic zip stream
            ZipInputStream zipInput;
            try {
                // headerOnly is not used here: the archive is always opened and scanned.
                final InputStream nestStream = extractedStream.open();
                timeStamp = extractedStream.getInputStreamTimeStamp();
                size = extractedStream.getInputStreamSize();
                zipInput = new ZipInputStream(nestStream);
            } catch (final Throwable t) {
                extractedStream.close();
                throw ParserUtils.toIOException(t);
            }
            // seek appropriate entry
            ZipEntry entry;
            // Entry names must match exactly: case-sensitive and without a leading slash.
            try {
            while ((entry = zipInput.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    // getCompressedSize can be -1 when the local header does not record it.
                    size = entry.getCompressedSize();
                    final long entryTime = entry.getTime();
                    // getTime returns -1 when the entry has no time. The container's timestamp is
                    // then kept.
                    if (entryTime > 0) {
                        timeStamp = entryTime;
                    }
                    // The caller owns zipInput. It is positioned on the entry, so reads stop at
                    // the entry's end, and closing it also closes the container stream.
                    return new ProtocolStream(zipInput, size, timeStamp, entryName);
                }
            }
            } catch (final IOException e) {
                zipInput.close();
                throw e;
            }
            // Closing the ZipInputStream also closes the container stream.
            zipInput.close();
            throw new IOException("File not found ["+entryName+"] from jar ["+zipProvider+"]");
        }

        @Override
        public final OutputStream openOut(final String url) throws IOException {
            final int separator = url.lastIndexOf(JARZIP_PROTOCOL_SPEARATOR);
            final String zipProvider = url.substring(prefix.length(), separator); // shift from prefix
            final String entryName  = url.substring(separator + JARZIP_PROTOCOL_SPEARATOR.length());
            final Stream os = new Stream(zipProvider);
            File oldZipFile = null;
            // The archive is copied to a temp file first because openOut below rewrites the same
            // resource from scratch.
            if (os.exists()) {
                final File temp = ParserUtils.createTempFile("extract_for_append", ".zip").toFile();
                try {
                    os.copyTo(temp, true);
                    oldZipFile = temp;
                } catch (final Throwable t) {
                    // After a failed copy, the archive is left untouched and the failure is
                    // passed to the caller.
                    Log.printStack(t);
                    temp.delete();
                    throw ParserUtils.toIOException(t);
                }
            }
            final ZipOutputStream zipOutput = new ZipOutputStream(os.openOut());
            // Level 9 is the slowest, smallest Deflater setting.
            zipOutput.setLevel(9); // best compression possible
            // transfert old zip into new zip if old one exist
            if (oldZipFile != null) {
                final ZipInputStream input = new ZipInputStream(new FileInputStream(oldZipFile));
                ZipEntry fetched;
                try {
                    while ((fetched = input.getNextEntry()) != null) {
                        // An existing entry with the requested name is dropped. Writing it as well
                        // would make putNextEntry throw ZipException for a duplicate name.
                        if (!fetched.getName().equals(entryName)) {
                            // copy entry into output
                            final ZipEntry newEntry = new ZipEntry(fetched.getName());
                            zipOutput.putNextEntry(newEntry);
                            Stream.copy(input, zipOutput);
                        }
                    }
                } catch (final Exception e) {
                    // An error stops the copy and is passed to the caller. The temp file
                    // is deleted either way.
                    Log.printStack(e);
                    zipOutput.close();
                    throw ParserUtils.toIOException(e);
                } finally {
                    input.close();
                    oldZipFile.delete();
                }
            }
            // open and give the requested new entry
            final ZipEntry newEntry = new ZipEntry(entryName);
            // The caller writes the entry data into the returned stream. Closing it writes the
            // central directory; until then the archive is incomplete.
            zipOutput.putNextEntry(newEntry);
            return zipOutput;
        }

        @Override
        public final String getExpectedName(final String url) {
            return new Stream(url).getName();
        }
    }

    /***
     * url internal protocol handler used by java default url protocol handler.
     * This protocol handler handles the 'file:' prefix and internet protocols like http:// etc....
     */
    final static class PrefixUrlProtocol implements Protocol {
        private String prefix;

        PrefixUrlProtocol(final String prefix) {
            super();
            this.prefix = prefix;
        }

        @Override
        public final boolean isCompatible(final String url) {
            return url.startsWith(prefix);
        }

        @Override
        public final URL openURL(final String url, final boolean headerOnly) throws IOException {
            // The second argument is ignored. A malformed url throws MalformedURLException.
            return new URL(url);
        }

        @Override
        public final ProtocolStream openStream(final String url, final boolean headerOnly) throws IOException {
            return urlToStream(openURL(url, headerOnly), headerOnly);
        }

        @Override
        public final OutputStream openOut(final String url) throws IOException {
            // URL-based resources are read-only here.
            throw notSupported(url);
        }

        @Override
        public final String getExpectedName(final String url) {
            return new Stream(url).getName();
        }
    }

    /**
     * Linearise a URL into a standard java stream.
     * @param url to open as stream
     * @param headerOnly use a HEAD request on http connections if true
     * @return the url stream opened
     * @throws IOException if any while open
     */
    protected final static ProtocolStream urlToStream(final URL url, final boolean headerOnly) throws IOException {
        // On HTTP, header mode sends HEAD, so the body is not downloaded. Other connection types
        // ignore headerOnly.
        final URLConnection connection = url.openConnection();
        if (headerOnly && (connection instanceof HttpURLConnection)) {
            ((HttpURLConnection) connection).setRequestMethod("HEAD");
        }
        // -1 when the length is unknown or larger than Integer.MAX_VALUE.
        final long length = connection.getContentLength();
        long date = 0;
        try {
            // 0 when unknown. If the call throws NullPointerException, date stays 0 and the open
            // continues.
            date = connection.getLastModified();
        } catch (final NullPointerException npe) {
            Log.println("Java 7 Update 25 bug detected ["+npe+"]");
        }
        // URL streams carry no name, so callers get a null name.
        final InputStream is = connection.getInputStream();
        return new  ProtocolStream(is, length, date, null);
    }

    /**
     * Create an exception for unsupported protocol.
     * @param url of the throw exception
     * @return the unsupported operation
     */
    protected final static IOException notSupported(final String url) {
        return new IOException("Not supported: "+url);
    }
}
