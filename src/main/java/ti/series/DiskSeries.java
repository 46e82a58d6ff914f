package ti.series;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * A Series kept in a file. The file starts with a header (int version, int user header length,
 * the user header bytes), then holds one record per element: an int length and that many bytes
 * written by the ElementCodec. All access locks this series, so one writer thread and readers on
 * other threads can share it.
 */
public abstract class DiskSeries
		extends
			AbstractSeries
{
	////////////////
	// VARIABLES
	////////////////

	private RandomAccessFile file;

	/**
	 * Byte offset of each element's record, by series position.
	 */
	private LookupTable offsets;

	private long count = 0;

	/**
	 * The end of the last good record, where the next one is written.
	 */
	private long end;

	/**
	 * Set when an open stopped before the end of the file, so the bad tail is cut off before the
	 * first append.
	 */
	private boolean trimTail = false;

	/**
	 * Recently decoded elements by position, because views read the same ones on every repaint.
	 */
	private Hashtable cache = new Hashtable();
	private static final int CACHE_SIZE = 500;


	////////////////
	// CONSTRUCTOR
	////////////////

	/**
	 * Calls none of the hooks: subclasses call init once their own fields are set.
	 */
	protected DiskSeries()
		throws
			IOException
	{
		offsets = new LookupTable();
	}


	////////////////
	// METHODS
	////////////////

	/**
	 * Creates the file with its header if it is missing or empty, else opens it and reads its
	 * records up to the first one that cannot be decoded.
	 *
	 * @param f the file
	 * @param readOnly open the file for reading only
	 */
	protected synchronized void init(File f,boolean readOnly)
		throws
			IOException
	{
		file = new RandomAccessFile(f,readOnly ? "r" : "rw");
		boolean done = false;
		try{
			if(file.length() == 0){
				byte[] header = getUserHeader();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(getVersion());
				dos.writeInt(header.length);
				dos.write(header);
				file.write(bos.toByteArray());
				end = file.length();
			}else{
				open(f);
			}
			done = true;
		}finally{
			if(!done){
				file.close();
			}
		}
	}

	private void open(File f)
		throws
			IOException
	{
		long length = file.length();
		DataInputStream in = new DataInputStream(
			new BufferedInputStream(new FileInputStream(f))
		);
		try{
			openVersionHook(in.readInt());
			byte[] header = new byte[in.readInt()];
			in.readFully(header);
			openUserHeaderHook(header);
			long pos = 8 + header.length;
			ElementCodec codec = getElementCodec();
			while(pos < length){
				int len = length - pos < 4 ? -1 : in.readInt();
				if(len < 0 || len > length - pos - 4){
					handleFileDecodeError("record " + count + " cut short at byte " + pos);
					break;
				}
				byte[] record = new byte[len];
				in.readFully(record);
				try{
					codec.decode(new DataInputStream(new ByteArrayInputStream(record)),len);
				}catch(Exception e){
					handleFileDecodeError("record " + count + " at byte " + pos + ": " + e);
					break;
				}
				offsets.put(count++,pos);
				pos += 4 + len;
			}
			end = pos;
			trimTail = pos < length;
		}finally{
			in.close();
		}
	}

	protected abstract int getVersion();

	/**
	 * Called with the version stored in an opened file; throw to refuse it.
	 */
	protected abstract void openVersionHook(int version);

	protected abstract byte[] getUserHeader();

	protected abstract void openUserHeaderHook(byte[] userHeader);

	/**
	 * Called when opening a file whose content cannot be decoded; the records before it are kept.
	 */
	protected abstract void handleFileDecodeError(String detail)
		throws
			IOException;

	protected abstract ElementCodec getElementCodec();

	public synchronized void addElement(Object element)
		throws
			SeriesException
	{
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(0);
			getElementCodec().encode(dos,element);
			dos.flush();
			byte[] record = bos.toByteArray();
			int len = record.length - 4;
			record[0] = (byte) (len >>> 24);
			record[1] = (byte) (len >>> 16);
			record[2] = (byte) (len >>> 8);
			record[3] = (byte) len;
			if(trimTail){
				file.setLength(end);
				trimTail = false;
			}
			file.seek(end);
			file.write(record);
			offsets.put(count,end);
			end += record.length;
			count++;
		}catch(IOException e){
			throw new DiskStoreException(e);
		}
		notifyAddElement(new DiskElementRef(count - 1));
	}

	/**
	 * Records are written straight to the file, so there is nothing to flush.
	 */
	public void flush()
		throws
			SeriesException
	{
	}

	protected synchronized long getCount()
	{
		return count;
	}

	protected AbstractIndex createIndex(IndexSpec is)
		throws
			SeriesException
	{
		return new DiskIndex(is);
	}

	protected synchronized AbstractElementRef getElementRef(long position)
	{
		if(position < 0 || position >= count){
			return null;
		}
		return new DiskElementRef(position);
	}

	protected synchronized AbstractElementRef verify(ElementRef elementRef)
		throws
			InvalidElementRefException
	{
		if(elementRef instanceof DiskElementRef && elementRef.getSeries() == this){
			DiskElementRef ref = (DiskElementRef) elementRef;
			if(0 <= ref.position && ref.position < count){
				return ref;
			}
		}
		throw new InvalidElementRefException(String.valueOf(elementRef));
	}

	private synchronized Object readElement(long position)
		throws
			SeriesException
	{
		Long key = new Long(position);
		Object element = cache.get(key);
		if(element == null){
			try{
				file.seek(offsets.get(position));
				byte[] record = new byte[file.readInt()];
				file.readFully(record);
				element = getElementCodec().decode(
					new DataInputStream(new ByteArrayInputStream(record)),
					record.length
				);
			}catch(IOException e){
				throw new DiskStoreException(e);
			}
			if(cache.size() >= CACHE_SIZE){
				cache.clear();
			}
			cache.put(key,element);
		}
		return element;
	}


	private class DiskElementRef
			extends
				AbstractElementRef
	{
		private final long position;

		DiskElementRef(long position)
		{
			this.position = position;
		}

		long getPosition()
		{
			return position;
		}

		Object getElement()
			throws
				SeriesException
		{
			return readElement(position);
		}
	}


	/**
	 * An index over the elements its IndexSpec accepts, mapped both ways in scratch tables.
	 */
	private class DiskIndex
			extends
				AbstractIndex
	{
		/**
		 * Left without initializers: the super constructor already adds the existing elements,
		 * so the tables are made on the first mapping.
		 */
		private LookupTable indexToSeries;
		private LookupTable seriesToIndex;

		DiskIndex(IndexSpec is)
			throws
				SeriesException
		{
			super(is);
		}

		protected void setMapping(long seriesPosition,long indexPosition)
			throws
				SeriesException
		{
			try{
				if(indexToSeries == null){
					indexToSeries = new LookupTable();
					seriesToIndex = new LookupTable();
				}
				indexToSeries.put(indexPosition,seriesPosition);
				seriesToIndex.put(seriesPosition,indexPosition);
			}catch(IOException e){
				throw new DiskStoreException(e);
			}
		}

		public long getCount()
		{
			try{
				return indexToSeries == null ? 0 : indexToSeries.size();
			}catch(IOException e){
				return 0;
			}
		}

		protected long mapSeriesToIndex(long seriesPosition)
			throws
				SeriesException
		{
			try{
				return seriesToIndex == null ? -1 : seriesToIndex.get(seriesPosition);
			}catch(IOException e){
				throw new DiskStoreException(e);
			}
		}

		protected long mapIndexToSeries(long indexPosition)
			throws
				SeriesException
		{
			try{
				return indexToSeries == null ? -1 : indexToSeries.get(indexPosition);
			}catch(IOException e){
				throw new DiskStoreException(e);
			}
		}
	}
}
