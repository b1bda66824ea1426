/*
 * Tests three source-tree tools on files written into temporary folders. FileProcessor copies an
 * input tree to an output tree, expanding keys in .build files. SourceProcessor stamps a licence
 * and version into Java sources and strips markup lines. SourceProcessorRemover strips markup from
 * Java files in place. The tests check both the written files and the error and file counters.
 */
package ixledex.script.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates missing parent folders first, so nested paths such as sub/deep.txt.build can be
	 * written directly.
	 */
	private Path write(Path file, String... lines) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.write(file, Arrays.asList(lines));
	}

	private List<String> read(Path file) throws Exception {
		return Files.readAllLines(file);
	}

	@Test
	public void fileProcessorExpandsKeysOfBuildFilesOnly() throws Exception {
		Path in = tmp.newFolder("in").toPath();
		Path out = tmp.getRoot().toPath().resolve("out");
		write(in.resolve("run.sh.build"), "java -cp @CP@ @MAIN@ @CP@", "plain line");
		write(in.resolve("notes.txt"), "@CP@");
		write(in.resolve("sub/deep.txt.build"), "@CP@");
		HashMap<String, String> keys = new HashMap<>();
		keys.put("@CP@", "lib/a.jar");
		keys.put("@MAIN@", "a.Main");

		FileProcessor processor = new FileProcessor(in, out, keys);
		processor.run();

		// Both @CP@ occurrences on one line are replaced, the .build suffix is dropped, and a line
		// without keys is copied as is.
		assertEquals(Arrays.asList("java -cp lib/a.jar a.Main lib/a.jar", "plain line"), read(out.resolve("run.sh")));
		// Only run.sh is expected in the output: neither notes.txt nor the sub folder appears.
		assertArrayEquals(new String[] { "run.sh" }, out.toFile().list());
		assertEquals(1, processor.numFileCopied);
		assertEquals(1, processor.numFileProcessed);
		assertEquals(0, processor.numErrors);
	}

	@Test
	public void sourceProcessorStampsLicenceAndVersionAndDropsMarkup() throws Exception {
		Path in = tmp.newFolder("in").toPath();
		Path out = tmp.getRoot().toPath().resolve("out");
		write(in.resolve("LICENSE_TERMS"), "Licence of version $VERSION$", "All rights reserved.");
		write(in.resolve("a/A.java"), "/* $LICENSE$ */", "package a;", "/* @on */", "class A { String v = \"$VERSION$\"; }", "  /* @off(android) */");
		// The bytes include CR, LF and a zero, so any line-based rewrite of a binary file would
		// change them.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0 };
		Files.write(in.resolve("a/icon.png"), png);

		// The licence file name is resolved in the input tree and its $VERSION$ is expanded as
		// well.
		SourceProcessor processor = new SourceProcessor(in, out, true, true, "LICENSE_TERMS", "1.2.3");
		processor.run();

		// Trace: the $LICENSE$ comment grows into a block with each licence line prefixed by " *
		// ". The @on and @off(android) lines, even the indented one, become empty lines rather
		// than vanishing.
		assertEquals(Arrays.asList("/* ", " * Licence of version 1.2.3", " * All rights reserved.", " */", "package a;", "", "class A { String v = \"1.2.3\"; }", ""), read(out.resolve("a/A.java")));
		assertArrayEquals(png, Files.readAllBytes(out.resolve("a/icon.png")));
		assertFalse(Files.exists(out.resolve("LICENSE_TERMS")));
		assertEquals(0, processor.getNumErrors());

		// without -p the markup lines stay; a missing licence file is an error
		Path out2 = tmp.getRoot().toPath().resolve("out2");
		// A licence file that does not exist counts as one error instead of throwing.
		SourceProcessor noLicence = new SourceProcessor(in.resolve("a"), out2, false, false, "MISSING", null);
		noLicence.run();
		assertEquals(1, noLicence.getNumErrors());
		write(in.resolve("b/B.java"), "/* @on */", "class B {}", "/* @off(x) */");
		// The B sources contain no $ keys, so with markup kept the copy must match the input line
		// for line.
		new SourceProcessor(in.resolve("b"), out2, false, false, null, "9").run();
		assertEquals(Arrays.asList("/* @on */", "class B {}", "/* @off(x) */"), read(out2.resolve("B.java")));
	}

	@Test
	public void sourceProcessorRemoverStripsMarkupInPlaceUnlessTesting() throws Exception {
		Path in = tmp.newFolder("in").toPath();
		Path java = write(in.resolve("p/C.java"), "/* @on */", "class C {}", "\t/* @off(editor) */");
		Path text = write(in.resolve("p/notes.txt"), "/* @on */");

		// With the last argument true the file keeps all 3 lines, so nothing is written.
		new SourceProcessorRemover(in, true, true).run();
		assertEquals(3, read(java).size());

		SourceProcessorRemover remover = new SourceProcessorRemover(in, true, false);
		remover.run();
		// Markup lines are removed outright here, unlike SourceProcessor, which blanks them. The
		// tab-indented @off line goes too, while the .txt file is left untouched.
		assertEquals(Arrays.asList("class C {}"), read(java));
		assertEquals(Arrays.asList("/* @on */"), read(text));
		assertEquals(0, remover.getNumErrors());
	}
}
