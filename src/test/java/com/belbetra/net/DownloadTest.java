/*
 * Runs CldFileDownloader, synchronously and in the background, against an in-process HttpServer on
 * an ephemeral local port serving a 128 KB byte pattern from three paths: one that honours
 * open-ended Range headers and paces its ranged replies, one that always sends the whole file, and
 * one that fails any ranged request. The server is built before each test and stopped after it,
 * and every Range header it sees is kept in ranges so tests can check what the client asked for. A
 * Recorder turns the callbacks into strings.
 */
package com.belbetra.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CldFileDownloader against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Filled with i * 31 (wrapping in a byte), so a shifted or duplicated piece shows up in the
	 * byte comparison.
	 */
	private static final byte[] MAP = new byte[128 * 1024];
	private HttpServer server;
	/**
	 * Handlers run on the server's pool threads while the test thread reads, hence a thread-safe
	 * list.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private File dir;

	/** Records the callbacks: progress as "progress done/total", the others by name. */
	static class Recorder implements CldFileDownloadCallBack {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Released by the first progress callback; the stop test waits on it so that stop() comes
		 * mid-download.
		 */
		final CountDownLatch progress = new CountDownLatch(1);

		public void onConnecting(boolean reconnect, String message) {
		}

		public void updateProgress(long downSize, long totalSize, long downRate) {
			calls.add("progress " + downSize + "/" + totalSize);
			progress.countDown();
		}

		public void onFailure(String reason) {
			calls.add("failure");
		}

		public void onSuccess() {
			calls.add("success");
		}

		public void onCancel() {
			calls.add("cancel");
		}

		String last() {
			return calls.get(calls.size() - 1);
		}
	}

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < MAP.length; i++) {
			MAP[i] = (byte) (i * 31);
		}
		dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "maps");
		// Port 0 asks for any free port; url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// the whole file at once, or from a Range start in 16 KB pieces 200 ms apart
		server.createContext("/map.ndz", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Keeps only the digits, so "bytes=50000-" gives 50000 and "bytes=0-" gives 0; this
			// parsing only fits open-ended ranges.
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (range != null) {
				ranges.add(range);
			}
			// The length is what remains from start, e.g. 131072 - 50000 = 81072 bytes with 206.
			exchange.sendResponseHeaders(range == null ? 200 : 206, MAP.length - start);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int at = start; at < MAP.length; at += 16 * 1024) {
					out.write(MAP, at, Math.min(16 * 1024, MAP.length - at));
					out.flush();
					if (range != null) {
						// Ranged replies take 8 pieces × 200 ms ≈ 1.6 s in all, which leaves time
						// to stop a download midway.
						Thread.sleep(200);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		// a server that ignores the range, and one whose ranged requests fail
		server.createContext("/whole.ndz", exchange -> {
			exchange.sendResponseHeaders(200, MAP.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(MAP);
			}
		});
		server.createContext("/broken.ndz", exchange -> {
			// A length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(exchange.getRequestHeaders().containsKey("Range") ? 500 : 200,
					exchange.getRequestHeaders().containsKey("Range") ? -1 : MAP.length);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private String url() {
		return "127.0.0.1:" + server.getAddress().getPort() + "/map.ndz";
	}

	@Test
	public void wholeAndResumedDownloads() throws Exception {
		Recorder whole = new Recorder();
		File target = new File(dir, "map.ndz");
		new CldFileDownloader().downloadFileSync(url(), target.getPath(), false, whole);
		assertEquals("success", whole.last());
		assertTrue(whole.calls.stream().anyMatch(c -> c.startsWith("progress ") && c.endsWith("/" + MAP.length)));
		assertArrayEquals(MAP, Files.readAllBytes(target.toPath()));
		// Even a fresh download without resume is expected to ask for "bytes=0-", so it takes the
		// ranged, paced branch.
		assertEquals(List.of("bytes=0-"), ranges);

		// Truncated to 50000 bytes, so resuming is expected to ask from byte 50000 and append the
		// rest.
		Files.write(target.toPath(), Arrays.copyOf(MAP, 50000));
		Recorder resumed = new Recorder();
		new CldFileDownloader().downloadFileSync(url(), target.getPath(), true, resumed);
		assertEquals("success", resumed.last());
		assertEquals("bytes=50000-", ranges.get(1));
		assertArrayEquals(MAP, Files.readAllBytes(target.toPath()));

		Files.write(target.toPath(), Arrays.copyOf(MAP, 50000));
		Recorder restarted = new Recorder();
		// This path answers 200 with the whole file despite the Range, and the result must still
		// be an exact copy, not the 50000 bytes plus the full file.
		new CldFileDownloader().downloadFileSync(url().replace("map", "whole"), target.getPath(), true, restarted);
		assertEquals("success", restarted.last());
		assertArrayEquals(MAP, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void stopCancelsAndBadRequestsFail() throws Exception {
		Recorder stopped = new Recorder();
		CldFileDownloader downloader = new CldFileDownloader();
		downloader.downloadFile("http://" + url(), new File(dir, "stopped.ndz").getPath(), false, stopped);
		// downloadFile returns at once; once the first progress arrives, stop() is expected to end
		// in a cancel callback, polled for up to 5 s.
		assertTrue(stopped.progress.await(5, TimeUnit.SECONDS));
		downloader.stop();
		for (int i = 0; i < 100 && !stopped.last().equals("cancel"); i++) {
			Thread.sleep(50);
		}
		assertEquals("cancel", stopped.last());

		Recorder failing = new Recorder();
		// The ranged request gets 500, which is expected to produce one failure and nothing else,
		// not even progress.
		new CldFileDownloader().downloadFile(url().replace("map", "broken"), new File(dir, "broken.ndz").getPath(), false,
				failing);
		for (int i = 0; i < 200 && failing.calls.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of("failure"), failing.calls);

		Recorder empty = new Recorder();
		// An empty URL is expected to fail at once, before any connection.
		new CldFileDownloader().downloadFileSync("", new File(dir, "x").getPath(), false, empty);
		assertEquals(List.of("failure"), empty.calls);

		int port = server.getAddress().getPort();
		// The server is stopped before the request, so the connection is refused and a single
		// failure is expected.
		server.stop(0);
		Recorder refused = new Recorder();
		new CldFileDownloader().downloadFileSync("http://127.0.0.1:" + port + "/map.ndz", new File(dir, "y").getPath(),
				false, refused);
		assertEquals(List.of("failure"), refused.calls);
	}
}
