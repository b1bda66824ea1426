/*
 * Keeps a disk cache of downloaded streams under the temp directory, so a resource fetched once is
 * read locally afterwards. A static hook on Stream catches opens of paths that are neither
 * classpath resources nor existing files. It maps each such stream, through the optional finder,
 * to one shared AsyncStream and runs that stream's task on the worker. The task compares the
 * cached file's modification time with the remote timestamp, downloads into a .part file when
 * needed, then renames it into the cache tree. Shared state is the singleton, the stream map, the
 * set of validated paths and two byte counters.
 */
package com.ixledex.io.cache;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.Finder;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.threading.WorkerQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The Cache class manages and fills a cache of downloaded
 * {@link Stream} to avoid latency when the same resource is requested often.
 * @see Stream
 * @see AsyncStream
 */
public final class Cache
{
	//Cache specific properties
	public static final String CACHE_NAME_PROPERTY="jouvieje.cache.name";
	/**
	 * These properties are read only when get() first builds the singleton, so later changes do
	 * not affect the existing instance.
	 */
	public static final String CACHE_BASE_PROPERTY="jouvieje.cache.base";
	public static final String CACHE_CLEAR_PROPERTY="jouvieje.cache.clear";
	public static final String CACHE_NUMTHREADS_PROPERTY="jouvieje.cache.numThreads";
	public static final String CACHE_NUMRETRY_PROPERTY="jouvieje.cache.numRetry";
	public static final String CACHE_EXPIRACY_PROPERTY="jouvieje.cache.expiracy";

	private static Cache instance;

	/**
	 * Defaults are the name ixledex_cache, an empty base, expiracy on, one thread and one retry; a
	 * non-numeric thread or retry value makes Integer.valueOf throw NumberFormatException.
	 */
	public static synchronized Cache get()
	{
		if(Cache.instance==null)
		{
			final String cacheName=System.getProperty(CACHE_NAME_PROPERTY,"ixledex_cache");
			final String cacheNameBase=System.getProperty(CACHE_BASE_PROPERTY,"");
			final boolean cacheExpiracy=Boolean.valueOf(System.getProperty(CACHE_EXPIRACY_PROPERTY,"true"));
			final int numThreads=Integer.valueOf(System.getProperty(CACHE_NUMTHREADS_PROPERTY,"1"));
			final int numRetry=Integer.valueOf(System.getProperty(CACHE_NUMRETRY_PROPERTY,"1"));

			Cache.instance=new Cache(cacheName,cacheNameBase,cacheExpiracy,numThreads,numRetry);
			// Clearing runs once, right after construction, so files left from an earlier run are
			// gone before any download starts.
			if(Boolean.valueOf(System.getProperty(Cache.CACHE_CLEAR_PROPERTY,Boolean.FALSE.toString())))
			{
				Cache.instance.clear();
			}
		}
		return Cache.instance;
	}

	/**
	 * Equality and hash delegate to the wrapped stream, so the map used by get(Stream) keeps one
	 * AsyncStream, and so one Task, per stream.
	 */
	public final class AsyncStream implements Task.TaskProcessor<Stream>
	{
		private final Stream stream;
		private final Task<Stream> task;

		private AsyncStream(final Stream stream)
		{
			this.stream=stream;
			this.task=new Task<>(this);
		}

		@Override public String toString()
		{
			final StringBuilder b=new StringBuilder();
			b.append(this.stream.getPath());
			return b.toString();
		}

		@Override public boolean equals(final Object obj)
		{
			if(this==obj)
				return true;
			if(obj==null||this.getClass()!=obj.getClass())
				return false;
			final AsyncStream other=(AsyncStream)obj;
			return this.stream.equals(other.stream);
		}

		@Override public int hashCode()
		{
			return this.stream.hashCode();
		}

		/**
		 * With expiracy on, a cached file is checked against the network at most once per path per
		 * Cache. Example: the cached file is at 1000 and the remote reports 2000, so the file is
		 * deleted and downloaded again. If the remote reports 0 after a failed check, the copy is
		 * kept and the path is added to streamValid.
		 */
		@Override public Stream processTask(final Task<Stream> owner) throws Throwable
		{
			final Cache cache=Cache.get();
			//Cache test
			final Stream requestedStream=this.stream.clone(); //Send a duplicate of Stream without cache system
			requestedStream.removeCacheStreamCallback();

			Stream cachedStream=cache.getFromCache(requestedStream);
			if(cache.isCacheExpiracy()&&cachedStream!=null&&!Cache.this.streamValid.contains(requestedStream.getPath()))
			{
				//Test if the cache expired by comparing timestamps
				final long cachedLastModified=new File(cachedStream.getPath()).lastModified();
				final long lastModified=AsyncStream.fetchTimeStamp(requestedStream);
				if(lastModified!=0&&cachedLastModified!=lastModified)
				{
					//Cache expired!
					cache.invalidateCache(requestedStream);
					cachedStream=null;
				}else
				{
					Cache.this.streamValid.add(requestedStream.getPath());
				}
			}
			if(cachedStream==null)
			{
				Log.printf("DL: %s [%s]\n",requestedStream.getName(),Thread.currentThread().getName());
				// requestCacheFileFor removes any stale .part file first. storeInCache then stamps
				// the result with the server time, so the next expiracy check compares equal.
				final File requestFile=cache.requestCacheFileFor(requestedStream);
				final long timeStamp=download(requestedStream,requestFile);
				cachedStream=cache.storeInCache(requestedStream,timeStamp,requestFile);
			}
			return cachedStream;
		}

		/**
		 * When the size is known, bytesToDownload is raised by the full size up front and lowered
		 * by each chunk. The finally block adds retrieved minus expected, so the pending count
		 * returns to where it started. Example: size 100 and 60 bytes read before an error gives
		 * +100, -60, then 60-100=-40, net 0.
		 */
		private long download(final Stream stream, final File partFile) throws FileNotFoundException, IOException
		{
			final InputStream inputStream=stream.open();
			final long timeStamp=stream.getInputStreamTimeStamp();
			//The length will be used to update the number of bytes left to download
			final long streamSize=stream.getInputStreamSize();
			long retrievedBytesSize=0;
			final boolean streamSizeFetched=streamSize>0;
			if(streamSizeFetched)
			{
				//Account for the expected size in the bytes left to download
				Cache.this.addBytes(0,streamSize);
			}
			final OutputStream outputStream;
			try
			{
				outputStream=new FileOutputStream(partFile);
			}catch(final FileNotFoundException ex)
			{
				// Takes back the size added above before rethrowing, so a part file that cannot be
				// created leaves the counters unchanged.
				if(streamSizeFetched)
				{Cache.this.addBytes(0,-streamSize);}
				stream.close();
				throw ex;
			}
			final byte[] buffer=new byte[8*1024];
			int length;
			try
			{
				while((length=inputStream.read(buffer))!=-1)
				{
					if(length>0)
					{
						outputStream.write(buffer,0,length);
						Cache.this.addBytes(length,streamSizeFetched?-length:0);
						if(streamSizeFetched)
						{
							retrievedBytesSize+=length;
						}
					}
				}
			}finally
			{
				if(streamSizeFetched)
				{
					//Restore the correct number of bytes to download
					Cache.this.addBytes(0,retrievedBytesSize-streamSize);
				}
				stream.close();
				outputStream.close();
			}
			return timeStamp;
		}

		/**
		 * Returns 0 if opening or reading throws, which processTask treats as keeping the cached
		 * copy; the stream is closed in every case.
		 */
		private static long fetchTimeStamp(final Stream stream)
		{
			long timestamp=0;
			try
			{
				stream.open(true);
				timestamp=stream.getInputStreamTimeStamp();
			}catch(final ConnectException ex)
			{
			}catch(final Exception ex)
			{}finally
			{stream.close();}
			return timestamp;
		}

		public Task<Stream> getTask()
		{return this.task;}
	}

	/**
	 * Only the Opening state is handled. The opened stream is replaced by the cached local one, or
	 * left as is when the task never becomes ready.
	 */
	static
	{
		Stream.setCacheStreamCallback(new IStreamCallback()
		{
			@Override public void close(final StreamCloseState state, final Stream stream)
			{}

			@Override public Stream open(final StreamOpenState state, final Stream stream)
			{
				Stream returnStream=stream;
				switch(state)
				{
					case Opening:
						if(this.getClass().getResource(stream.getPath())==null&&!new File(stream.getPath()).exists())
						{
							final Cache cache=Cache.get();
							final AsyncStream asyncStream=cache.get(stream);
							int retry=0;
							// The loop makes up to numRetries+1 attempts. If the task is still not
							// ready after the last one, retry ends at numRetries+1, the miss is
							// logged and the original stream is returned.
							for(;retry<=cache.numRetries;retry++)
							{
								synchronized(asyncStream)
								{
									// An idle task is queued on a private TaskQueue and this thread
									// blocks on it, one thread at a time. A task already computing
									// on another thread is waited on by yielding until it ends.
									if(!asyncStream.getTask().isComputing()&&!asyncStream.getTask().isReady())
									{
										final TaskQueue<Stream> waiter=new TaskQueue<>();
										waiter.queue(asyncStream.getTask(),cache.worker);
										//Blocks the current thread
										waiter.waitQueueEmpty();
									}else
									{
										//Yield while the task is being computed
										while(asyncStream.getTask().isComputing()) ParserUtils.yield();
									}
								}
								if(asyncStream.getTask().isReady())
								{
									//The stream was downloaded
									returnStream=asyncStream.getTask().get();
									break;
								}
							}
							if(retry>cache.numRetries)
							{
								Log.printf("Cache: Stream not found %s\n",stream);
							}
						}
						break;
					default:
						break;
				}
				return returnStream;
			}
		});
	}

	//Cache
	protected final File cacheDir;
	protected final String cacheBase;
	protected final boolean cacheExpiracy;
	public final int numRetries;
	public final IWorker worker;
	protected Finder.FinderCallback finderCallback;
	protected final HashMap<Stream,AsyncStream> asyncStreamMap;
	protected final Set<String> streamValid;
	protected volatile long bytesDownloaded;
	protected volatile long bytesToDownload;

	private Cache(final String cacheName, final String cacheBase, final boolean cacheExpiracy, final int numThreads, final int numRetries)
	{
		final String cacheTmpPath=System.getProperty("java.io.tmpdir")+File.separator+cacheName+File.separator;
		this.cacheDir=new File(cacheTmpPath);
		this.cacheDir.mkdirs();
		// Lowercased because cacheFileFor matches it against the lowercased location, which makes
		// the base match case-insensitive.
		this.cacheBase=cacheBase.toLowerCase();
		this.cacheExpiracy=cacheExpiracy;
		this.numRetries=numRetries;
		this.finderCallback=null;
		this.bytesDownloaded=0;
		this.bytesToDownload=0;

		//Manage stream loading efficiently
		this.asyncStreamMap=new HashMap<>();
		// streamValid is written from worker threads. asyncStreamMap is guarded by the
		// synchronized block in get(Stream) instead.
		this.streamValid=Collections.synchronizedSet(new HashSet<String>());

		//Dispatcher with thread
		if(numThreads>0)
		{
			this.worker=new WorkerDispatcher(numThreads,"DownloadThread");
		}else //Process downloads
		{
			this.worker=new WorkerQueue("DownloadThread");
		}
	}

	/**
	 * Returns the previous finder so a caller can restore it; null turns off mapping in
	 * get(Stream).
	 */
	public final Finder.FinderCallback setFinderCallback(final Finder.FinderCallback finderCallback)
	{
		final Finder.FinderCallback previousFinderCallback=this.finderCallback;
		this.finderCallback=finderCallback;
		return previousFinderCallback;
	}

	public final void clear()
	{this.clearDirectory(this.cacheDir);}

	/**
	 * Deletes depth-first so each directory is empty before its own delete; the root passed in is
	 * kept.
	 */
	private final void clearDirectory(final File directory)
	{
		for(final File f:directory.listFiles())
		{
			if(f.isDirectory())
			{
				this.clearDirectory(f);
			}
			f.delete();
		}
	}

	protected final Stream getFromCache(final Stream stream)
	{
		final File file=cacheFileFor(stream);
		if(file.exists())
		{
			final Stream s=new Stream(file.getAbsolutePath());
			s.removeCacheStreamCallback();
			return s;
		}
		return null;
	}

	protected final boolean invalidateCache(final Stream stream)
	{
		return cacheFileFor(stream).delete();
	}

	public final boolean isCacheExpiracy()
	{
		return cacheExpiracy;
	}

	protected final File requestCacheFileFor(final Stream stream)
	{
		final File file=partFileFor(stream);
		if(file.exists())
		{file.delete();}
		return file;
	}

	/**
	 * Only the part file derived from the same stream is accepted. Any existing cache file is
	 * replaced, and parent directories are created for a base subpath. A failed rename throws, and
	 * a timestamp of -1 leaves the modification time as the rename left it.
	 */
	protected final Stream storeInCache(final Stream stream, final long timeStamp, final File file)
	{
		final File partFile=this.partFileFor(stream);
		if(partFile.compareTo(file)!=0)
		{throw new IllegalArgumentException("File did not match the stream to cache.");}
		final File cacheFile=this.cacheFileFor(stream);
		if(cacheFile.exists())
		{
			cacheFile.delete();
		}
		cacheFile.getParentFile().mkdirs();
		if(!file.renameTo(cacheFile))
		{
			throw new RuntimeException("Fail to store in cache: "+file+" in "+cacheFile);
		}
		if(timeStamp!=-1)
		{
			cacheFile.setLastModified(timeStamp);
		}
		return new Stream(cacheFile.getAbsolutePath());
	}

	/**
	 * Part files sit flat in the cache root, named by the path's String hashCode, e.g. 12345.part;
	 * paths with equal hashes share one part file.
	 */
	private final File partFileFor(Stream stream)
	{
		final String filePath=stream.getPath();
		final File file=new File(this.cacheDir,filePath.hashCode()+".part");
		return file;
	}

	/**
	 * If the lowercased location contains cacheBase, the text after its first occurrence becomes a
	 * subdirectory with '/' mapped to the platform separator and a trailing separator added.
	 * Example: base "assets/" and location "a/assets/tex/wood" give cacheDir/tex/wood/ plus the
	 * expected name. With no match, the file sits directly under cacheDir.
	 */
	private final File cacheFileFor(final Stream stream)
	{
		final String filePath=stream.getLocation();
		final StringBuilder builderCacheFilePath=new StringBuilder();
		int index=-1;
		if(this.cacheBase.length()>0)
		{
			index=filePath.toLowerCase().indexOf(this.cacheBase);
			if(index!=-1)
			{
				builderCacheFilePath.append(filePath.substring(index+this.cacheBase.length()).replace("/",File.separator));
				if(builderCacheFilePath.length()>0&&!builderCacheFilePath.substring(builderCacheFilePath.length()-1).equals(File.separator))
				{
					builderCacheFilePath.append(File.separator);
				}
			}
		}
		builderCacheFilePath.append(stream.getExpectedName());

		return new File(this.cacheDir,builderCacheFilePath.toString());
	}

	/**
	 * Apply the given Finder to the given stream value.
	 * @param stream The stream to apply the finder against.
	 * @return The stream to fetch considering the cache and the finder.
	 */
	private final Stream applyFinder(final Stream stream)
	{
		Stream s=stream;
		if(this.finderCallback!=null)
		{
			s=this.finderCallback.find(s);
		}
		return s;
	}

	/**
	 * Allocate or retrieve the AsyncStream of the given stream.
	 * @param streamSource The stream to store.
	 * @return The asyncStream allocated or retrieved.
	 */
	public final AsyncStream get(final Stream streamSource)
	{
		// The finder runs before lookup, so two sources mapped to equal streams share one
		// AsyncStream and one download.
		final Stream requestedStream=applyFinder(streamSource);
		AsyncStream asyncStream;
		synchronized(this.asyncStreamMap)
		{
			asyncStream=this.asyncStreamMap.get(requestedStream);
			if(asyncStream==null)
			{
				asyncStream=new AsyncStream(requestedStream);
				this.asyncStreamMap.put(requestedStream,asyncStream);
			}
		}
		return asyncStream;
	}

	public final AsyncStream queue(final Stream streamSource)
	{
		final AsyncStream asyncStream=get(streamSource);
		queue(asyncStream);
		return asyncStream;
	}

	/**
	 * A task that is currently computing is not queued again.
	 */
	public final void queue(final AsyncStream asyncStream)
	{
		if(!asyncStream.getTask().isComputing())
		{this.worker.queue(asyncStream.getTask());}
	}

	public final int getQueueSize()
	{return this.worker.getQueueSize();}

	public final boolean isQueueEmpty()
	{return this.worker.isQueueEmpty();}

	public final boolean isWorking()
	{return this.worker.isWorking();}

	@Override protected final void finalize() throws Throwable
	{
		this.worker.stop();
		super.finalize();
	}

	/**
	 * Synchronized so concurrent downloads don't lose updates; the getters read the volatile
	 * fields directly and may see one counter updated before the other.
	 */
	private synchronized void addBytes(final long downloaded, final long toDownload)
	{
		this.bytesDownloaded+=downloaded;
		this.bytesToDownload+=toDownload;
	}

	public final long getNumBytesDownloaded()
	{return this.bytesDownloaded;}

	public final long getNumBytesToDownload()
	{return this.bytesToDownload;}
}
