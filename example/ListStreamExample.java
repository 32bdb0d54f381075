/*
 * Builds one list from the command-line arguments, writes it through a binary and a text list
 * stream, then reads each form back and prints it. writeList and readList mirror each other: begin
 * of list, the word count, the words, FILE's content, end of list. The reader must call the
 * getters in exactly the order the writer put the values.
 */
import com._1c.v8.core.streams.binary.BinaryInStream;
import com._1c.v8.core.streams.binary.BinaryOutStream;
import com._1c.v8.core.streams.text.TextListInStream;
import com._1c.v8.core.streams.text.TextListOutStream;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListOutStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Writes one list of the given words, their count and the content of FILE in both formats,
 * prints the text form and the binary size, then reads both back and prints what it read.
 *
 * Usage: java -cp "target/classes:target/dependency/*" example/ListStreamExample.java FILE WORD...
 */
public class ListStreamExample
{
	public static void main(String[] args) throws Exception
	{
		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		StringWriter text = new StringWriter();
		// Both output streams are closed before the text and the byte count are used below.
		try (IListOutStream binaryOut = new BinaryOutStream(binary);
			IListOutStream textOut = new TextListOutStream(text))
		{
			writeList(binaryOut, args);
			writeList(textOut, args);
		}
		System.out.println("Text form:");
		System.out.println(text);
		System.out.println("Binary size: " + binary.size() + " bytes");

		System.out.println("Read from binary:");
		try (IListInStream in = new BinaryInStream(new ByteArrayInputStream(binary.toByteArray())))
		{
			readList(in);
		}
		System.out.println("Read from text:");
		try (IListInStream in = new TextListInStream(new StringReader(text.toString())))
		{
			readList(in);
		}
	}

	private static void writeList(IListOutStream out, String[] args) throws Exception
	{
		out.putBeginOfList();
		// The count leaves out args[0], the file path. For the arguments f.txt a b it puts 2,
		// which tells readList how many strings follow.
		out.put(args.length - 1);
		for (int i = 1; i < args.length; i++)
			out.put(args[i]);
		// FILE is opened anew for each format, so it is read twice.
		try (InputStream file = new FileInputStream(args[0]))
		{
			out.put(file);
		}
		out.putEndOfList();
	}

	private static void readList(IListInStream in) throws Exception
	{
		in.getBeginOfList();
		int count = in.getInt();
		System.out.println("  number: " + count);
		for (int i = 0; i < count; i++)
			System.out.println("  word: " + in.getString());
		try (InputStream file = in.getFile())
		{
			System.out.println("  file: " + new String(file.readAllBytes()));
		}
		in.getEndOfList();
	}
}
