/*
 * Tests DiffMergerTool, which copies an input folder to an output folder and applies regex
 * modifiers from an XML rules file to the file each rule names. Helpers build the rules file and
 * the modifier elements. The first test traces replacement, group references, repeat counts and
 * inserted lines. The second checks that modifiers applying fewer times than required are printed
 * and end the run with an IllegalStateException.
 */
package ixledex.script.tool.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffMergerToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File rules(String... modifiers) throws Exception {
		// newFile fails if the file already exists, so each test may call this at most once.
		File xml = tmp.newFile("rules." + DiffMerge.EXT);
		String text = "<diffMerger>\n<file name=\"A.java\">\n" + String.join("\n", modifiers) + "\n</file>\n</diffMerger>\n";
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
		return xml;
	}

	private static String modifier(String... params) {
		StringBuilder s = new StringBuilder("<modifier>");
		// Arguments are name and value pairs. An odd count would index past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			s.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		}
		return s.append("</modifier>").toString();
	}

	private File input() throws Exception {
		File in = tmp.newFolder("in");
		// The repeated v line tests repeat counts, and B.txt has the same text but no rule.
		Files.write(new File(in, "A.java").toPath(), Arrays.asList("import a.X;", "int v = 1;", "int v = 1;", "int w = 2;"));
		Files.write(new File(in, "B.txt").toPath(), Arrays.asList("int v = 1;"));
		return in;
	}

	@Test
	public void appliesRulesToTheNamedFile() throws Exception {
		File in = input();
		File out = new File(tmp.getRoot(), "out");
		// Trace: the import is rewritten, and both v lines become long v = 1 through group $1 with
		// repeat 2. The escaped \n in before splits into two inserted lines above the w line, and
		// after adds // end below it.
		File xml = rules(
				modifier("regex", "import a\\.X;", "replacement", "import b.X;"),
				modifier("regex", "int v = (\\d);", "replacement", "long v = $1;", "repeat", "2"),
				modifier("regex", "int w.*", "before", "// w\\n// w2", "after", "// end", "repeat", "always"));

		new DiffMergerTool(in, out, xml, Arrays.asList("java", "txt"), false).run();

		assertEquals(Arrays.asList("import b.X;", "long v = 1;", "long v = 1;", "// w", "// w2", "int w = 2;", "// end"),
				Files.readAllLines(new File(out, "A.java").toPath()));
		// No rule names B.txt, so it is copied unchanged.
		assertEquals(Arrays.asList("int v = 1;"), Files.readAllLines(new File(out, "B.txt").toPath()));
	}

	@Test
	public void reportsAnUnappliedModifier() throws Exception {
		File in = input();
		File out = new File(tmp.getRoot(), "out");
		// The first modifier needs 3 matches but finds 2, and the second matches nothing. The
		// report is expected to name both.
		File xml = rules(modifier("regex", "int v = 1;", "repeat", "3"), modifier("regex", "never", "after", "x"));

		// System.out is captured to read the report and restored in finally, so later output is
		// not lost even when the run fails.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new DiffMergerTool(in, out, xml, null, false).run();
			// fail throws an AssertionError, which the catch below does not take, so a run that
			// doesn't throw fails the test.
			fail();
		} catch (IllegalStateException expected) {
		} finally {
			System.setOut(stdout);
		}
		String report = printed.toString();
		assertTrue(report, report.contains("Modifier not applied in A.java"));
		assertTrue(report, report.contains("param: regex -> [never]"));
		assertTrue(report, report.contains("param: repeat -> [3]"));
	}
}
