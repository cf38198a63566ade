/*
 * Converts serializable objects to and from byte arrays with Java serialization, wrapping any
 * failure in a MarshallingException; decoding resolves only classes accepted by an allow-list
 * check.
 */
package ds.granules.samples.kmeans;

import ds.granules.exception.MarshallingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class ObjectMarshaller {

	public static byte[] getBytes(Serializable obj)throws MarshallingException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			oos.writeObject(obj);
			return bout.toByteArray();
		} catch (Exception e) {
			throw new MarshallingException(e.getMessage());
		}
	}
	
	public static Serializable fromBytes(byte [] bytes) throws MarshallingException{
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			// Every class descriptor in the stream, including field and array types, passes
			// through resolveClass, so a single rejected name aborts the whole read.
			ObjectInputStream ois = new ObjectInputStream(bin) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isPermittedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in stream");
					}
					return super.resolveClass(desc);
				}
			};
			return (Serializable)ois.readObject();
		} catch (Exception e) {
			throw new MarshallingException(e.getMessage());
		}
	}

	private static boolean isPermittedClass(String name) {
		String className = name;
		// Array descriptor names start with one bracket per dimension, and stripping them leaves
		// the element type to check. Example: double[][] arrives as [[D and reduces to D, a
		// primitive code.
		while (className.startsWith("[")) {
			className = className.substring(1);
		}
		if (className.length() == 1) {
			return "ZBCSIJFD".indexOf(className.charAt(0)) >= 0;
		}
		// Object array elements are named as L...; so that wrapper is removed before comparing.
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		String ownClass = ObjectMarshaller.class.getName();
		String ownPackage = ownClass.substring(0, ownClass.lastIndexOf('.') + 1);
		// Only String and classes directly in this class's package pass; a name with another dot
		// after the package prefix, such as a subpackage, fails.
		return className.equals("java.lang.String")
				|| (className.startsWith(ownPackage)
						&& className.indexOf('.', ownPackage.length()) < 0);
	}
}
