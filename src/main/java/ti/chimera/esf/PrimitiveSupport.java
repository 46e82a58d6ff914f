package ti.chimera.esf;

/**
 * What primitives need from their surroundings: node names for stringify, the stream that
 * primitives are read from and written to, and the type descriptors that padding rules measure.
 */
public interface PrimitiveSupport
{
	/**
	 * Returns the name of a node id, e.g. "local" for -1 and "default" for -2.
	 */
	String nodeIdToName(int nodeId);

	TypeDescriptor BASIC_TYPE_1 = new BasicTypeDescriptor(1);
	TypeDescriptor BASIC_TYPE_2 = new BasicTypeDescriptor(2);
	TypeDescriptor BASIC_TYPE_4 = new BasicTypeDescriptor(4);

	/**
	 * The public methods of the class ti.chimera.esf.PrimitiveStream.
	 */
	interface PrimitiveStream
	{
		Object clone();
		PaddingRule getPaddingRule();
		int getPos();
		void setPos(int bptr);
		byte[] getData();
		PrimitiveStream getStreamForRemaining();
		byte getByteDirect();
		void insertPrePadding(TypeDescriptor td);
		void insertPostPadding(TypeDescriptor td);
		long getU4();
		void putU4(long val);
		int getU2();
		void putU2(int val);
		int getU1();
		void putU1(int val);
		byte getS1();
		void putS1(byte val);
		int getS2();
		void putS2(int val);
		long getS4();
		void putS4(long val);
	}

	interface TypeDescriptorVisitor
	{
		void visit(BasicTypeDescriptor td);
		void visit(ArrayTypeDescriptor td);
		void visit(StructTypeDescriptor td);
		void visit(UnionTypeDescriptor td);
	}

	abstract class TypeDescriptor
	{
		public abstract void accept(TypeDescriptorVisitor v);
	}

	/**
	 * An integer of 1, 2 or 4 bytes.
	 */
	class BasicTypeDescriptor extends TypeDescriptor
	{
		private final int size;

		public BasicTypeDescriptor(int size)
		{
			this.size = size;
		}

		public int getSize()
		{
			return size;
		}

		public void accept(TypeDescriptorVisitor v)
		{
			v.visit(this);
		}
	}

	class ArrayTypeDescriptor extends TypeDescriptor
	{
		private final TypeDescriptor type;
		private final int length;

		public ArrayTypeDescriptor(TypeDescriptor type, int length)
		{
			this.type = type;
			this.length = length;
		}

		public TypeDescriptor getType()
		{
			return type;
		}

		public int getLength()
		{
			return length;
		}

		public void accept(TypeDescriptorVisitor v)
		{
			v.visit(this);
		}
	}

	/**
	 * A struct or a union: the member types in order.
	 */
	abstract class CompoundTypeDescriptor extends TypeDescriptor
	{
		private final TypeDescriptor[] members;

		protected CompoundTypeDescriptor(TypeDescriptor[] members)
		{
			this.members = members;
		}

		public int getMemberCount()
		{
			return members.length;
		}

		public TypeDescriptor getMember(int i)
		{
			return members[i];
		}
	}

	class StructTypeDescriptor extends CompoundTypeDescriptor
	{
		public StructTypeDescriptor(TypeDescriptor[] members)
		{
			super(members);
		}

		public void accept(TypeDescriptorVisitor v)
		{
			v.visit(this);
		}
	}

	class UnionTypeDescriptor extends CompoundTypeDescriptor
	{
		public UnionTypeDescriptor(TypeDescriptor[] members)
		{
			super(members);
		}

		public void accept(TypeDescriptorVisitor v)
		{
			v.visit(this);
		}
	}

	/**
	 * Thrown when a stream holds too few bytes for the primitive read from it.
	 */
	class PrimitiveDecodeException extends RuntimeException
	{
		public PrimitiveDecodeException(String msg)
		{
			super(msg);
		}
	}
}
