package org.welvelix.upload;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.welvelix.commons.utils.PropertyManager;

/**
 * Refuses SVG uploads that run script or reach a resource outside the document, and those that are
 * not well formed or nest deeper than <code>exo.upload.svg.maxElementDepth</code> elements.
 */
public class SvgUploadValidator {

  private static final String  MAX_ELEMENT_DEPTH_PROPERTY = "exo.upload.svg.maxElementDepth";

  private static final int     DEFAULT_MAX_ELEMENT_DEPTH  = 10000;

  private static final String  INFECTED_FILE_MESSAGE      = "Infected file detected. Uploading is forbidden";

  private static final String  INVALID_FILE_MESSAGE       = "Invalid SVG file";

  private static final Pattern CSS_ESCAPE                 = Pattern.compile("\\\\(?:([0-9a-fA-F]{1,6}) ?|(.))", Pattern.DOTALL);

  private static final Pattern CSS_COMMENT                = Pattern.compile("/\\*.*?(\\*/|$)", Pattern.DOTALL);

  private static final Pattern CSS_URL                    = Pattern.compile("(?:url|src)\\(([^)]*)", Pattern.CASE_INSENSITIVE);

  private static final Pattern CSS_IMAGE_SET              = Pattern.compile("image-set\\((?:[^()]|\\([^()]*\\))*",
                                                                            Pattern.CASE_INSENSITIVE);

  private static final Pattern CSS_STRING                 = Pattern.compile("([\"'])(.*?)\\1", Pattern.DOTALL);

  private final int            maxElementDepth;

  public SvgUploadValidator() {
    int depth = DEFAULT_MAX_ELEMENT_DEPTH;
    String configuredDepth = PropertyManager.getProperty(MAX_ELEMENT_DEPTH_PROPERTY);
    if (configuredDepth != null) {
      try {
        depth = Integer.parseInt(configuredDepth.trim());
      } catch (NumberFormatException e) {
        // The default stands
      }
    }
    maxElementDepth = depth;
  }

  public boolean supports(String fileName, String mimeType) {
    return "image/svg+xml".equalsIgnoreCase(mimeType)
        || (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".svg"));
  }

  public void validate(String fileName, String mimeType, InputStream inputStream) throws FileUploadException {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    boolean infected = false;
    try {
      XMLStreamReader reader = factory.createXMLStreamReader(inputStream);
      int depth = 0;
      while (reader.hasNext()) {
        int event = reader.next();
        if (event == XMLStreamConstants.END_ELEMENT) {
          depth--;
        } else if (event == XMLStreamConstants.START_ELEMENT) {
          if (++depth > maxElementDepth) {
            throw new FileUploadException(INVALID_FILE_MESSAGE);
          }
          String element = reader.getLocalName();
          infected |= element.equalsIgnoreCase("script") || isAnimatedToExternalTarget(element, reader);
          for (int i = 0; i < reader.getAttributeCount(); i++) {
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            infected |= name.toLowerCase(Locale.ROOT).startsWith("on") || (name.equals("href") && isExternal(value))
                || reachesExternalResource(value);
          }
          if (element.equals("style")) {
            infected |= reachesExternalResource(reader.getElementText());
            depth--;
          }
        }
      }
    } catch (XMLStreamException e) {
      throw new FileUploadException(INVALID_FILE_MESSAGE, e);
    }
    if (infected) {
      throw new FileUploadException(INFECTED_FILE_MESSAGE);
    }
  }

  /**
   * Whether a set or animate element gives an href an external target through to, from, by or values.
   */
  private boolean isAnimatedToExternalTarget(String element, XMLStreamReader reader) {
    if (!(element.equals("set") || element.equals("animate"))) {
      return false;
    }
    String attributeName = String.valueOf(reader.getAttributeValue(null, "attributeName")).trim();
    if (!(attributeName.equals("href") || attributeName.equals("xlink:href"))) {
      return false;
    }
    for (String source : new String[] { "to", "from", "by" }) {
      String target = reader.getAttributeValue(null, source);
      if (target != null && isExternal(target)) {
        return true;
      }
    }
    String values = reader.getAttributeValue(null, "values");
    if (values != null) {
      for (String target : values.split(";")) {
        if (isExternal(target)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Whether CSS text imports a stylesheet or points url(), src() or image-set() at an external target,
   * once its escapes are decoded and its comments dropped.
   */
  private boolean reachesExternalResource(String css) {
    Matcher escape = CSS_ESCAPE.matcher(css);
    StringBuilder decoded = new StringBuilder();
    while (escape.find()) {
      String character = escape.group(1) == null ? escape.group(2)
                                                 : new String(Character.toChars(Math.min(Integer.parseInt(escape.group(1), 16),
                                                                                         Character.MAX_CODE_POINT)));
      escape.appendReplacement(decoded, Matcher.quoteReplacement(character));
    }
    escape.appendTail(decoded);
    String text = CSS_COMMENT.matcher(decoded).replaceAll("");
    if (text.toLowerCase(Locale.ROOT).contains("@import")) {
      return true;
    }
    Matcher url = CSS_URL.matcher(text);
    while (url.find()) {
      if (isExternal(url.group(1))) {
        return true;
      }
    }
    Matcher imageSet = CSS_IMAGE_SET.matcher(text);
    while (imageSet.find()) {
      Matcher string = CSS_STRING.matcher(imageSet.group());
      while (string.find()) {
        if (isExternal(string.group(2))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A target is internal when, trimmed and without its quotes, it starts with '#' or 'data:'.
   */
  private boolean isExternal(String target) {
    String reference = target.trim().replaceAll("^[\"']|[\"']$", "").trim().toLowerCase(Locale.ROOT);
    return !(reference.startsWith("#") || reference.startsWith("data:"));
  }
}
