/*
 * Runs DataDownloader against a JDK HttpServer on a loopback port. The server returns a
 * 100000-byte file at /files/bios.bin, the same bytes zipped as bios/GBA.BIOS at /files/bios.zip,
 * and 404 for every other path. download() starts the downloader's thread, waits up to ten seconds
 * and returns every progress report it made, which the tests compare with the bytes written to
 * disk.
 */
package com.norvarix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/**
	 * Filled with (byte) i, so values run 0 to 127, then -128 to -1, and repeat; a block written
	 * at the wrong offset then fails the byte comparison.
	 */
	private final byte[] bios = new byte[100000];

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < bios.length; i++)
			bios[i] = (byte) i;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("bios/GBA.BIOS"));
			out.write(bios);
		}
		// Port 0 lets the system choose a free port, which download() reads back through
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/files/bios.bin") ? bios : path.equals("/files/bios.zip") ? zip.toByteArray() : null;
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Each report as "percentage ok err". */
	private List<String> download(String path, File dir, boolean isZip) throws Exception {
		// The callback runs on the downloader's thread, so the list must tolerate writes from
		// there while the test reads it.
		List<String> reports = new CopyOnWriteArrayList<String>();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		DataDownloader dl = new DataDownloader(url, dir.getPath(), isZip,
				(percentage, msg, ok, err) -> reports.add(percentage + " " + ok + " " + err));
		dl.start();
		// join(10000) returns after the timeout even if the download is still running. A hang
		// therefore shows up as incomplete reports rather than a stuck test.
		dl.join(10000);
		return reports;
	}

	@Test
	public void fetchesFileOrUnpacksZipIntoFolderAndReportsOk() throws Exception {
		// The folder does not exist yet, so the download must create it.
		File dir = new File(tmp.getRoot(), "made/here");
		List<String> reports = download("/files/bios.bin", dir, false);
		assertArrayEquals(bios, Files.readAllBytes(new File(dir, "bios.bin").toPath()));
		// Expects more than two reports, the first with neither ok nor err set.
		assertTrue(reports.size() > 2 && reports.get(0).endsWith(" false false"));
		assertEquals("100 true false", reports.get(reports.size() - 1));

		// Reuses the same folder; the entry's bios subfolder is made beneath it.
		reports = download("/files/bios.zip", dir, true);
		assertArrayEquals(bios, Files.readAllBytes(new File(dir, "bios/GBA.BIOS").toPath()));
		assertEquals("100 true false", reports.get(reports.size() - 1));
	}

	@Test
	public void reportsErrorForMissingFile() throws Exception {
		// A 404 yields a single report: 0 percent, not ok, and error set.
		assertEquals(List.of("0 false true"), download("/files/none.bin", tmp.getRoot(), false));
	}
}
