/*
 * Reads an XMLTV guide, decompressing it when it is gzip, and parses it with a SAX handler into
 * per-channel programme lists. It then answers which programme is airing now and which come next.
 * fetchUrl requests the guide, handles one kind of redirect itself and passes a successful body to
 * parseStream. parseStream parses into local maps, sorts each list with programOrder and then
 * merges the result into the shared maps. Lookups trim and lower-case the channel name before
 * using it as a key, then call findLastStartedIndex, whose binary search needs each list in
 * ascending start order.
 */
package app.ui2;

import app.ui.PageController;
import app.util.SortComparator;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Holds the XMLTV guide, keyed by trimmed, lower-cased channel name. Each parseStream call
 * replaces the contents of both maps and only then sets loaded.
 */
public final class EpgLoader {
  /**
   * Maps a channel key to its List of Programme, sorted by programOrder. parseStream replaces its
   * contents, and getCurrentProgram and getUpcomingPrograms read it.
   */
  public final ConcurrentHashMap programsByChannel = new ConcurrentHashMap();
  public final ConcurrentHashMap channelNames = new ConcurrentHashMap();
  /**
   * Becomes true after the first successful parseStream. Nothing in this class sets it back to
   * false, so it shows that some guide has loaded, not that the latest reload succeeded.
   */
  public volatile boolean loaded;

  /** The name ProgramListAdapter calls getCurrentProgram by. */
  public final Programme currentProgramme(String channelName, long now) { return getCurrentProgram(channelName, now); }

  /**
   * Returns the programme airing at now, or null for a null or blank name, an unknown channel or
   * an empty list. The search picks the last entry with start <= now, which counts only if now is
   * before its stop. With entries 100–200 and 200–300 and now 250, index 1 is found and returned;
   * if the second entry stopped at 240 instead, the gap gives null.
   */
  public final Programme getCurrentProgram(String channelName, long now) {
    String normalizedName = channelName == null ? "" : channelName.trim().toLowerCase(Locale.ROOT);
    List programs;
    if (normalizedName.isEmpty()) {
      programs = Collections.emptyList();
    } else {
      programs = (List) programsByChannel.get(normalizedName);
      if (programs == null) {
        programs = Collections.emptyList();
      }
    }
    if (programs.isEmpty()) {
      return null;
    }
    int index = findLastStartedIndex(now, programs);
    if (index >= 0) {
      Programme candidate = (Programme) programs.get(index);
      if (now >= candidate.start && now < candidate.stop) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Collects up to limit programmes that start strictly after now, in list order. The scan starts
   * at the last started entry, or at 0 when none has started, because earlier entries cannot start
   * after now. Example: starts 100, 200 and 300, now 250, limit 1: the scan begins at index 1,
   * skips 200 and returns [300]. A limit of zero or less, or no programmes, gives an empty list.
   */
  public final List<Programme> getUpcomingPrograms(String channelName, long now, int limit) {
    String normalizedName = channelName == null ? "" : channelName.trim().toLowerCase(Locale.ROOT);
    List programs;
    if (normalizedName.isEmpty()) {
      programs = Collections.emptyList();
    } else {
      programs = (List) programsByChannel.get(normalizedName);
      if (programs == null) {
        programs = Collections.emptyList();
      }
    }
    if (programs.isEmpty() || limit <= 0) {
      return Collections.emptyList();
    }
    int startIndex = Math.max(0, findLastStartedIndex(now, programs));
    ArrayList upcoming = new ArrayList(limit);
    for (int i = startIndex; i < programs.size() && upcoming.size() < limit; i++) {
      Programme candidate = (Programme) programs.get(i);
      if (candidate.start > now) {
        upcoming.add(candidate);
      }
    }
    return upcoming;
  }

  // Binary search over programmes sorted by start time; returns -1 when none has started yet.
  public static int findLastStartedIndex(long now, List programs) {
    int low = 0;
    int high = programs.size() - 1;
    int lastStarted = -1;
    // When several entries share a start time at or before now, the search keeps moving right and
    // returns the last of them. An empty list returns -1 at once.
    while (low <= high) {
      int middle = (low + high) >>> 1;
      Programme candidate = (Programme) programs.get(middle);
      if (candidate.start <= now) {
        lastStarted = middle;
        low = middle + 1;
      } else {
        high = middle - 1;
      }
    }
    return lastStarted;
  }

  /**
   * A null or blank URL does nothing. A non-2xx response or a missing body throws IOException. A
   * 3xx response is not followed unless it is the downgrade case below, so any other redirect also
   * throws here.
   */
  public final void fetchUrl(String urlString, boolean allowLocationFallback) throws IOException, ParserConfigurationException, SAXException {
    if (urlString == null || urlString.trim().isEmpty()) {
      return;
    }

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(urlString.trim());
    requestBuilder.header("Accept", "application/xml, text/xml, application/gzip, */*");
    requestBuilder.header("User-Agent", "NovaTV/1.4.35 (Fire TV)");
    requestBuilder.method("GET", null);
    Request request = requestBuilder.build();
    OkHttpClient client = HttpClients.clientFast;
    try (Response connection = client.newCall(request).execute()) {
      int responseCode = connection.code();
      String locationHeader = connection.header("Location");
      if (responseCode >= 300 && responseCode < 400 && locationHeader != null) {
        URI originalUri = URI.create(urlString.trim());
        URI redirectedUri = originalUri.resolve(locationHeader);
        boolean httpsDowngrade = "https".equalsIgnoreCase(originalUri.getScheme()) && "http".equalsIgnoreCase(redirectedUri.getScheme());
        // An HTTPS-to-HTTP redirect is only followed when allowed and when it stays on the same host.
        if (httpsDowngrade) {
          if (!allowLocationFallback || originalUri.getHost() == null || !originalUri.getHost().equalsIgnoreCase(redirectedUri.getHost())) {
            throw new IOException("Blocked unsafe HTTPS-to-HTTP XMLTV redirect.");
          }
          // The nested fetch runs inside this try block, so this response is closed only after the
          // redirected guide has been fetched and parsed. The nested call starts from http, so it
          // cannot match the downgrade case again.
          fetchUrl(redirectedUri.toString(), true);
          return;
        }
      }
      ResponseBody body;
      if (responseCode < 200 || responseCode >= 300 || (body = connection.body()) == null) {
        throw new IOException("XMLTV request returned HTTP " + responseCode);
      }
      parseStream(body.byteStream());
    }
  }

  /**
   * Parses into local maps first, so a parser or I/O exception leaves programsByChannel,
   * channelNames and loaded as they were. The stream may be gzip-compressed or plain XML.
   */
  public final void parseStream(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
    InputStream source = new LimitedInputStream(inputStream);
    // Two bytes of pushback let the header be peeked and put back, so the parser or
    // GZIPInputStream still reads from the first byte.
    PushbackInputStream pushbackInputStream = new PushbackInputStream(source, 2);
    byte[] header = new byte[2];
    int bytesRead = pushbackInputStream.read(header);
    if (bytesRead > 0) {
      pushbackInputStream.unread(header, 0, bytesRead);
    }

    // 0x1f 0x8b is the gzip magic number.
    boolean isGzip = bytesRead == 2 && (header[0] & 0xff) == 0x1f && (header[1] & 0xff) == 0x8b;
    InputStream xmlInputStream = isGzip ? new GZIPInputStream(pushbackInputStream) : pushbackInputStream;

    HashMap parsedPrograms = new HashMap();
    HashMap parsedChannelNames = new HashMap();
    Calendar xmltvCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    parserFactory.setNamespaceAware(false);
    // Turns off external entities and external DTD loading so the parser does not read resources
    // named inside the document. disableParserFeature skips any feature the parser does not
    // recognise.
    disableParserFeature(parserFactory, "http://xml.org/sax/features/external-general-entities");
    disableParserFeature(parserFactory, "http://xml.org/sax/features/external-parameter-entities");
    disableParserFeature(parserFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    parserFactory.newSAXParser().parse(new BufferedInputStream(xmlInputStream, 16 * 1024), new XmltvHandler(parsedChannelNames, xmltvCalendar, parsedPrograms));

    for (List programs : (Collection<List>) parsedPrograms.values()) {
      Collections.sort(programs, programOrder);
    }

    // Both maps are filled before loaded is written. Since loaded is volatile, a reader that sees
    // true also sees the entries. New entries go in before the stale ones are dropped, so a reader
    // during a reload never finds a map emptied.
    programsByChannel.putAll(parsedPrograms);
    programsByChannel.keySet().retainAll(parsedPrograms.keySet());
    channelNames.putAll(parsedChannelNames);
    channelNames.keySet().retainAll(parsedChannelNames.keySet());
    loaded = true;
  }

  private static void disableParserFeature(SAXParserFactory parserFactory, String feature) throws ParserConfigurationException {
    try {
      parserFactory.setFeature(feature, false);
    } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
      // The parser implementation does not offer this feature.
    }
  }

  // Parses XMLTV times of the form yyyyMMddHHmm[ss] with an optional +HHMM / -HHMM offset.
  public static long parseXmltvTime(String value, Calendar calendar) {
    // Returns epoch milliseconds, or -1 for null, for text shorter than 12 characters, or for any
    // parse failure. Seconds are read only when a digit follows the minutes.
    if (value == null) {
      return -1L;
    }
    String text = value.trim();
    if (text.length() < 12) {
      return -1L;
    }
    try {
      int year = Integer.parseInt(text.substring(0, 4));
      int month = Integer.parseInt(text.substring(4, 6)) - 1;
      int day = Integer.parseInt(text.substring(6, 8));
      int hour = Integer.parseInt(text.substring(8, 10));
      int minute = Integer.parseInt(text.substring(10, 12));
      int second = text.length() >= 14 && Character.isDigit(text.charAt(12)) ? Integer.parseInt(text.substring(12, 14)) : 0;
      calendar.clear();
      calendar.set(year, month, day, hour, minute, second);
      long utcMillis = calendar.getTimeInMillis();
      int offsetStart = -1;
      int sign = 0;
      // The sign search starts at index 12, after the date and time digits, so a separated offset
      // such as " +0200" is found.
      for (int i = 12; i < text.length(); i++) {
        char character = text.charAt(i);
        if (character == '+') {
          sign = 1;
          offsetStart = i + 1;
          break;
        }
        if (character == '-') {
          sign = -1;
          offsetStart = i + 1;
          break;
        }
      }
      if (sign == 0 || offsetStart + 4 > text.length()) {
        return utcMillis;
      }
      int offsetHours = Integer.parseInt(text.substring(offsetStart, offsetStart + 2));
      int offsetMinutes = Integer.parseInt(text.substring(offsetStart + 2, offsetStart + 4));
      // The offset is subtracted to reach UTC. +0200 gives (2*60+0)*60000 = 7,200,000 ms, so 12:00
      // +0200 becomes 10:00 UTC, and -0130 adds 5,400,000 ms. Without a sign, or with fewer than
      // four characters after it, the time is returned unchanged.
      long offsetMillis = sign * ((offsetHours * 60L) + offsetMinutes) * 60000L;
      return utcMillis - offsetMillis;
    } catch (Exception ignored) {
      return -1L;
    }
  }

  /**
   * Appends xmltv.php to the normalised server base and adds username and password as query
   * parameters, which HttpUrl percent-encodes. Throws when the joined text does not parse as an
   * HTTP URL.
   */
  public static String buildGuideUrl(String server, String username, String password) throws Exception {
    String baseUrl = ProviderHelper.normalizeBaseUrl(server);
    HttpUrl baseHttpUrl = HttpUrl.parse(baseUrl + "/xmltv.php");
    if (baseHttpUrl == null) {
      throw new Exception("The server address is invalid.");
    }
    HttpUrl.Builder urlBuilder = baseHttpUrl.newBuilder();
    urlBuilder.addQueryParameter("username", username);
    urlBuilder.addQueryParameter("password", password);
    return urlBuilder.build().toString();
  }

  /**
   * Comparator that parseStream applies to every channel's list. The binary search in
   * findLastStartedIndex relies on the order it produces.
   */
  public static final SortComparator programOrder = new SortComparator(11);
}
