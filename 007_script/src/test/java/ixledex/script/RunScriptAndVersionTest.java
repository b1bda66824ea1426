/*
 * Tests that one builder's settings produce both a POSIX shell launcher and a Windows batch
 * launcher with matching commands. It also tests that Version appends today's date to a major
 * version. The shell file is read as US-ASCII and the batch file as Cp850, so the expected text
 * also pins each file's encoding.
 */
package ixledex.script;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunScriptAndVersionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(Path file, Charset charset) throws Exception {
		return new String(Files.readAllBytes(file), charset);
	}

	@Test
	public void writesShAndBatLaunchers() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// The expected command puts -Xmx before the library path and the OpenGL flags, although
		// vmArgumentsForOpenGL is called first. This shows the builder fixes the argument order
		// itself.
		RunScript.builder()
				.vmArgumentsForOpenGL().xmx("512m")
				.javaLibraryPath("lib/", "lib/native/")
				.classpath("lib/a.jar", "lib/b.jar")
				.mainClass("a.Main")
				.arguments("./data/", "-x=é")
				.build()
				.generate(dir, "run");

		// The é in the argument is expected as ? here, because the shell file holds only ASCII.
		assertEquals("#!/usr/bin/env sh\n"
				+ "java -Xmx512m -Djava.library.path=lib/:lib/native/ -Dsun.java2d.opengl=false -Dsun.java2d.d3d=false"
				+ " -classpath lib/a.jar:lib/b.jar a.Main ./data/ -x=?\n", read(dir.resolve("run.sh"), StandardCharsets.US_ASCII));
		// The batch form turns / into \, uses ; as path separator, ends lines with CRLF and adds
		// pause. The é survives in Cp850.
		assertEquals("@echo off\r\n"
				+ "java -Xmx512m -Djava.library.path=lib\\;lib\\native\\ -Dsun.java2d.opengl=false -Dsun.java2d.d3d=false"
				+ " -classpath lib\\a.jar;lib\\b.jar a.Main .\\data\\ -x=é\r\npause\r\n", read(dir.resolve("run.bat"), Charset.forName("Cp850")));

		// With a bundled JRE the command is jre/bin/java. With only a classpath and no main class
		// it becomes -jar app.jar, and the double space marks the empty argument slot.
		RunScript.builder().bundledJre(true).classpath("app.jar").build().generate(dir, "app");
		assertEquals("#!/usr/bin/env sh\njre/bin/java  -jar app.jar\n", read(dir.resolve("app.sh"), StandardCharsets.US_ASCII));
		assertEquals("@echo off\r\njre\\bin\\java  -jar app.jar\r\npause\r\n", read(dir.resolve("app.bat"), Charset.forName("Cp850")));
	}

	@Test
	public void versionFromMajorVersionIsStampedWithToday() {
		LocalDate today = LocalDate.now();
		Version version = Version.fromMajorVersion("1.4.2");
		// Date stamp as yyyyMMdd, for example 20240307 for the 7th of March 2024.
		String stamp = String.format("%04d%02d%02d", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		assertEquals("1.4.2-" + stamp, version.getVersion());
		assertEquals("1.4.2_" + stamp, version.getVersion("_"));
		// The readable form puts the date as dd/MM/yyyy after a space.
		assertEquals(String.format("1.4.2 %02d/%02d/%04d", today.getDayOfMonth(), today.getMonthValue(), today.getYear()), version.getVersionString());
		// Parsing the full version string back gives the same version.
		assertEquals(version.getVersion(), Version.of(version.getVersion()).getVersion());
	}
}
