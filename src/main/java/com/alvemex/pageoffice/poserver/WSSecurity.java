/*
 * Gatekeeping helpers for WebSocket connections. parseQuery turns a connection query string into a
 * decoded map. validateTsAndSigEx checks a ts/sig pair against the server clock and a 32-bit hash
 * of ts joined to a fixed suffix. isRateLimited counts calls per session id per epoch second in a
 * static concurrent map, where entries stay until clearRateState removes them.
 */
package com.alvemex.pageoffice.poserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WSSecurity {


	/**
	 * Why validation failed; OK appears only in successful results.
	 */
	public enum RejectReason {
		OK,
		MISSING_PARAM,
		BAD_TS_FORMAT,
		DRIFT_TOO_LARGE,
		SIG_MISMATCH
	}

	/**
	 * Immutable outcome of validateTsAndSigEx: nowSec is always filled, ts and diffSec stay 0 when
	 * ts was missing or unparsable, and expectedSig is set only for SIG_MISMATCH.
	 */
	public static final class ValidateResult {
		public final boolean ok;
		public final RejectReason reason;
		public final long nowSec;
		public final long ts;
		public final long diffSec;
		public final String expectedSig;

		private ValidateResult(boolean ok, RejectReason reason, long nowSec, long ts, long diffSec, String expectedSig) {
			this.ok = ok;
			this.reason = reason;
			this.nowSec = nowSec;
			this.ts = ts;
			this.diffSec = diffSec;
			this.expectedSig = expectedSig;
		}

		static ValidateResult okResult(long nowSec, long ts, long diffSec) {
			return new ValidateResult(true, RejectReason.OK, nowSec, ts, diffSec, null);
		}

		static ValidateResult failResult(RejectReason reason, long nowSec, long ts, long diffSec, String expectedSig) {
			return new ValidateResult(false, reason, nowSec, ts, diffSec, expectedSig);
		}
	}

	/**
	 * Checks run in a fixed order (presence, numeric format, clock drift, signature) and the first
	 * failure returns; nowSec is read first so every result carries it.
	 */
	public static ValidateResult validateTsAndSigEx(String ts, String sig) {
		long nowSec = Instant.now().getEpochSecond();
		if (ts == null || sig == null) {
			return ValidateResult.failResult(RejectReason.MISSING_PARAM, nowSec, 0L, 0L, null);
		}
		long tsSec;
		try {
			tsSec = Long.parseLong(ts);
		} catch (NumberFormatException e) {
			return ValidateResult.failResult(RejectReason.BAD_TS_FORMAT, nowSec, 0L, 0L, null);
		}

		// Drift is absolute, so a ts ahead of the clock counts the same as one behind it; e.g.
		// now=1000000 and ts=200000 give diff 800000, under the 864000-second (ten-day) limit.
		long diff = Math.abs(nowSec - tsSec);
		if (diff > 864000L) {
			return ValidateResult.failResult(RejectReason.DRIFT_TOO_LARGE, nowSec, tsSec, diff, null);
		}

		// The signature depends only on ts, so the same ts always needs the same sig.
		String raw = ts + "|" + "WS_SALT_PLACEHOLDER";
		// 32-bit FNV-1a hash over the low byte of each char
		long h = 0x811c9dc5L;
		for (int i = 0; i < raw.length(); i++) {
			int b = raw.charAt(i) & 0xff;
			h ^= b;
			h *= 0x01000193L;
			// Masking after every multiply keeps h below 2^32, so the long product cannot overflow
			// and the result matches unsigned 32-bit arithmetic.
			h = h & 0xffffffffL;
		}
		// Always eight zero-padded lowercase hex digits; the comparison ignores case, so an
		// uppercase sig also matches.
		String expect = String.format("%08x", h);
		if (!expect.equalsIgnoreCase(sig)) {
			return ValidateResult.failResult(RejectReason.SIG_MISMATCH, nowSec, tsSec, diff, expect);
		}
		return ValidateResult.okResult(nowSec, tsSec, diff);
	}

	/**
	 * Messages allowed per session within one epoch second; the eleventh is refused.
	 */
	private static final int LIMIT = 10;

	private static final Map<String, RateWindow> rateStates = new ConcurrentHashMap<>();

	// time unit is s
	public static boolean isRateLimited(String sessionId) {
		// Null ids are never limited and create no state.
		if (sessionId == null) {
			return false;
		}
		long nowSec = Instant.now().getEpochSecond();
		// The first call for an id creates a window starting at the current second with count 0.
		RateWindow state = rateStates.computeIfAbsent(sessionId, id -> {
			RateWindow s = new RateWindow();
			s.windowStart = nowSec;
			s.requestCount.set(0);
			return s;
		});

		// A fixed window, not a sliding one: 10 messages late in second 99 and 10 more early in
		// second 100 all pass.
		if (state.windowStart != nowSec) {
			state.windowStart = nowSec;
			state.requestCount.set(0);
		}

		// The count includes this call, so calls 1 to 10 in a second return false and the 11th and
		// later return true.
		int c = state.requestCount.incrementAndGet();
		if (c > LIMIT) {
			return true;
		}
		return false;
	}

	/**
	 * Forgets the session's window; a later isRateLimited call starts a fresh one.
	 */
	public static void clearRateState(String sessionId) {
		if (sessionId != null) {
			rateStates.remove(sessionId);
		}
	}

	/**
	 * Parse query string to map, only support "k=v&k2=v2".
	 */
	public static Map<String, String> parseQuery(String query) {
		// Returns a new map, empty for null or empty input.
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		String[] parts = query.split("&");
		for (String part : parts) {
			int idx = part.indexOf('=');
			// Pieces without '=' or with an empty key ("=v") are skipped; "k=" maps k to "", and a
			// repeated key keeps its last value.
			if (idx <= 0) {
				continue;
			}
			String k = part.substring(0, idx);
			String v = part.substring(idx + 1);
			// Decoding happens after splitting, so an encoded %26 or %3D inside a key or value
			// never splits pairs.
			map.put(urlDecode(k), urlDecode(v));
		}
		return map;
	}

	/**
	 * URLDecoder turns '+' into a space; malformed escapes make it throw, and the raw text is then
	 * returned unchanged.
	 */
	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (Throwable ignore) {
			return s;
		}
	}



}
