/*
 * Tests the container's UploadService and the SvgUploadValidator class. UploadService is looked up
 * once per test from a kernel container, and SvgUploadValidator instances are created directly.
 * File-name tests pass names through correctFileName and then create each result in the JVM
 * temporary directory. Upload tests feed createUploadResource either a bare mock request or a
 * hand-built multipart body. They check where the file lands and which ids, missing files and
 * unsafe SVGs are refused. SVG tests check that scripts and external references are refused,
 * whether reached through href, CSS or animations. They also check that fragment references and
 * data URLs pass, and that a configurable nesting depth limit applies.
 */
package org.welvelix.upload;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.welvelix.commons.utils.PropertyManager;
import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The portal container is started with the upload service configuration, and the expected storage
 * paths below depend on it.
 */
@ConfiguredBy(@ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/services/upload-service.xml"))
public class TestUploadService extends AbstractKernelTest {

  /**
   * Base directory for the file-creation checks and for the expected upload location,
   * <tmpdir>/upload/<id>/<name>.
   */
  private static final String tmpDir       = System.getProperty("java.io.tmpdir");

  /**
   * Set before each test by beforeRunBare, so every test sees the container's instance rather than
   * one it builds itself.
   */
  UploadService               uploadService;

  @Override
  protected void beforeRunBare() {
    // The parent must run first so the container exists before the lookup below.
    super.beforeRunBare();
    uploadService = (UploadService) getContainer().getComponentInstanceOfType(UploadService.class);
  }

  @Test
  public void testCorrectFileName() {
    String fileName = "test_abcdef0123456789.ext";
    // A name of plain letters, digits, dot and underscore comes back unchanged.
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_abcdef0123456789.ext", fileName);
    assertFileCreation(fileName);
    // Of this punctuation only "*" is replaced, by "_", so the expected name is
    // "test~`!@#$%^&_()-=+_.ext".
    fileName = "test~`!@#$%^&*()-=+_.ext";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test~`!@#$%^&_()-=+_.ext", fileName);
    assertFileCreation(fileName);
    // Brackets and braces are kept, while "\" and "|" each become "_", giving "test[]{}__.ext".
    fileName = "test[]{}\\|.ext";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test[]{}__.ext", fileName);
    assertFileCreation(fileName);
    // Here ";" and "'" are kept, but ":" and the double quote are replaced, giving "test;__'.ext".
    fileName = "test;:\"\'.ext";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test;__\'.ext", fileName);
    assertFileCreation(fileName);
    // From here on, names in several scripts, with spaces, diacritics and full-width stops, must
    // come back byte for byte unchanged.
    fileName = "test_tên tiếng việt.mở rộng";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_tên tiếng việt.mở rộng", fileName);
    assertFileCreation(fileName);
    fileName = "test_越南人的名字。扩展";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_越南人的名字。扩展", fileName);
    assertFileCreation(fileName);
    fileName = "test_В'єтнамські імена. розширення";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_В'єтнамські імена. розширення", fileName);
    assertFileCreation(fileName);
    fileName = "test_베트남어 이름. 확장";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_베트남어 이름. 확장", fileName);
    assertFileCreation(fileName);
    fileName = "test_वियतनामी नामों. विस्तार";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_वियतनामी नामों. विस्तार", fileName);
    assertFileCreation(fileName);
    fileName = "test_ベトナム語名。拡大";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_ベトナム語名。拡大", fileName);
    assertFileCreation(fileName);
    fileName = "test_ਵੀਅਤਨਾਮੀ ਨਾਮ. ਵਿਸਤਾਰ";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_ਵੀਅਤਨਾਮੀ ਨਾਮ. ਵਿਸਤਾਰ", fileName);
    assertFileCreation(fileName);
    fileName = "test_Вьетнамские имена. расширение";
    fileName = uploadService.correctFileName(fileName);
    assertEquals("test_Вьетнамские имена. расширение", fileName);
    assertFileCreation(fileName);
  }

  public void testShouldNotCreateUploadResourceWhenUploadIdContainsDots() {
    // A leading dot and inner dots must make the id invalid before the mocked request is ever
    // read.
    String notAllowedUploadId = ".webapps.ROOT.123456";

    try {
      HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
      uploadService.createUploadResource(notAllowedUploadId, request);
      fail("The upload resource creation must fail with the id " + notAllowedUploadId);
    } catch (FileUploadException e) {
      // The message names null, ".", "/" and "\" as the forbidden cases, and the three tests below
      // assert the same wording.
      assertEquals("Upload id " + notAllowedUploadId + " is not valid, it cannot be null or contain '.' , '/' or '\\'",
                   e.getMessage());
    }
  }

  public void testShouldNotCreateUploadResourceWhenUploadIdContainsSlashs() {
    String notAllowedUploadId = "/webapps/ROOT/123456";

    try {
      HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
      uploadService.createUploadResource(notAllowedUploadId, request);
      fail("The upload resource creation must fail with the id " + notAllowedUploadId);
    } catch (FileUploadException e) {
      assertEquals("Upload id " + notAllowedUploadId + " is not valid, it cannot be null or contain '.' , '/' or '\\'",
                   e.getMessage());
    }
  }

  public void testShouldNotCreateUploadResourceWhenUploadIdContainsAntiSlashs() {
    String notAllowedUploadId = "\\webapps\\ROOT\\123456";

    try {
      HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
      uploadService.createUploadResource(notAllowedUploadId, request);
      fail("The upload resource creation must fail with the id " + notAllowedUploadId);
    } catch (FileUploadException e) {
      assertEquals("Upload id " + notAllowedUploadId + " is not valid, it cannot be null or contain '.' , '/' or '\\'",
                   e.getMessage());
    }
  }

  /**
   * The container's UploadService stores the file of a multipart request under its id with a
   * corrected name, and refuses an unsafe SVG sent the same way before anything is written.
   */
  @Test
  public void testShouldStoreTheUploadedFileAndRefuseAnUnsafeSvg() throws Exception {
    // The colon in "notes:1.txt" is corrected to "_", matching the correctFileName rule seen
    // above.
    File file = uploadService.createUploadResource("notes", multipartRequest("notes:1.txt", "text/plain", "Some notes"));
    // Registered for deletion so repeated runs do not leave the stored file behind.
    file.deleteOnExit();
    // Worked path: id "notes" and name "notes:1.txt" give <tmpdir>/upload/notes/notes_1.txt.
    assertEquals(new File(tmpDir, "upload" + File.separator + "notes" + File.separator + "notes_1.txt"), file);
    assertEquals("Some notes", Files.readString(file.toPath()));

    try {
      uploadService.createUploadResource("infected",
                                         multipartRequest("infected.svg",
                                                          "image/svg+xml",
                                                          "<svg xmlns=\"http://www.w3.org/2000/svg\" onload=\"alert(1)\"/>"));
      fail("An unsafe SVG upload must be refused");
    } catch (FileUploadException e) {
      assertEquals("Infected file detected. Uploading is forbidden", e.getMessage());
    }
    // No directory exists for the refused id, which shows the SVG check runs before anything is
    // created on disk for it.
    assertFalse(new File(tmpDir, "upload" + File.separator + "infected").exists());
  }

  @Test
  public void testShouldRefuseAnUploadRequestWithoutFile() throws Exception {
    try {
      // A null file name builds a part without a filename parameter, so the body carries only a
      // form field and no file.
      uploadService.createUploadResource("nofile", multipartRequest(null, "text/plain", "Only a field"));
      fail("A request without file must be refused");
    } catch (FileUploadException e) {
      assertEquals("No file was sent in the upload request", e.getMessage());
    }
  }

  /**
   * A mocked request whose body is a multipart form built by hand, holding one file, or one field
   * when the file name is null.
   */
  private static HttpServletRequest multipartRequest(String fileName, String contentType, String content) throws IOException {
    // The single part is framed by "--boundary" and closed by "--boundary--" with CRLF line ends.
    // When fileName is null the filename parameter is omitted.
    ByteArrayInputStream body = new ByteArrayInputStream(("--boundary\r\nContent-Disposition: form-data; name=\"file\""
        + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\nContent-Type: " + contentType + "\r\n\r\n" + content + "\r\n--boundary--\r\n").getBytes(StandardCharsets.UTF_8));
    HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
    // The boundary named in the content type must match the one written in the body, or the parser
    // cannot split the part.
    Mockito.when(request.getContentType()).thenReturn("multipart/form-data; boundary=boundary");
    // Only blocking reads are needed: isFinished reports true once the byte array is drained, and
    // the read listener is ignored.
    Mockito.when(request.getInputStream()).thenReturn(new ServletInputStream() {
      @Override
      public int read() throws IOException {
        return body.read();
      }

      @Override
      public boolean isFinished() {
        return body.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
      }
    });
    return request;
  }

  @Test
  public void testShouldRejectUnsafeSvgUpload() throws Exception {
    // Built directly, outside the container, so only the validator's own defaults apply.
    SvgUploadValidator validator = new SvgUploadValidator();

    String unsafeSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" onload=\"alert(1)\"><rect width=\"10\" height=\"10\"/></svg>";

    try (InputStream inputStream = new ByteArrayInputStream(unsafeSvg.getBytes(StandardCharsets.UTF_8))) {
      // The onload handler alone is enough for refusal, since the rect content is harmless.
      validator.validate("infected.svg", "image/svg+xml", inputStream);
      fail("Unsafe SVG upload must be rejected");
    } catch (FileUploadException e) {
      assertEquals("Infected file detected. Uploading is forbidden", e.getMessage());
    }
  }

  @Test
  public void testShouldAcceptDeeplyNestedSvgUpload() throws Exception {
    // With no depth property set, 5000 nested groups are accepted.
    validateDeepSvg(new SvgUploadValidator(), 5000);
  }

  @Test
  public void testShouldApplyTheConfiguredSvgDepthLimit() throws Exception {
    try {
      // The validator is created after the property is set, and a fresh one is created after each
      // change.
      PropertyManager.setProperty("exo.upload.svg.maxElementDepth", "100");
      SvgUploadValidator validator = new SvgUploadValidator();

      // With a limit of 100, the svg root plus 99 nested groups passes, but 100 groups fail.
      validateDeepSvg(validator, 99); // Right below the limit, the SVG is accepted
      try {
        validateDeepSvg(validator, 100); // Exactly at the limit, the SVG is rejected
        fail("An SVG nested deeper than the configured limit must be rejected");
      } catch (FileUploadException e) {
        // Exceeding the depth is reported as an invalid file, not as an infected one.
        assertEquals("Invalid SVG file", e.getMessage());
      }

      // A non numeric value is ignored, a deeply nested SVG is accepted again
      PropertyManager.setProperty("exo.upload.svg.maxElementDepth", "not a number");
      // A new validator is needed here to pick up the changed value.
      validateDeepSvg(new SvgUploadValidator(), 5000);
    } finally {
      // Clearing the system property and refreshing PropertyManager keeps the limit of 100 from
      // leaking into later tests.
      System.clearProperty("exo.upload.svg.maxElementDepth");
      PropertyManager.refresh();
    }
  }

  /**
   * A script element is refused as unsafe, while an ill-formed document is reported as invalid.
   */
  @Test
  public void testShouldRefuseAnSvgWithScriptOrIllFormed() throws Exception {
    // The script element gets the "infected" message through assertRefused.
    assertRefused(svg("<script>alert(1)</script>"));
    // The g element is never closed, so parsing fails and the "invalid" message is expected
    // instead.
    try (InputStream inputStream = new ByteArrayInputStream("<svg><g></svg>".getBytes(StandardCharsets.UTF_8))) {
      new SvgUploadValidator().validate("broken.svg", "image/svg+xml", inputStream);
      fail("An ill-formed SVG must be refused");
    } catch (FileUploadException e) {
      assertEquals("Invalid SVG file", e.getMessage());
    }
  }

  /**
   * An SVG referencing a resource outside the document is refused, while a reference inside the
   * document or an embedded data URL is accepted.
   */
  @Test
  public void testShouldRejectAnSvgReferencingAnExternalResource() throws Exception {
    // One validator instance is reused for several documents, so validation must not keep state
    // between calls.
    SvgUploadValidator validator = new SvgUploadValidator();

    String[] external = { // An external bitmap
        "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><image xlink:href=\"https://tracker.example/p.png\"/></svg>",
        // An external reference through the namespaceless href attribute
        "<svg xmlns=\"http://www.w3.org/2000/svg\"><use href=\"other.svg#icon\"/></svg>" };
    // Every external case must throw, and each one is checked with the same "infected" message.
    for (String svg : external) {
      try (InputStream inputStream = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))) {
        validator.validate("logo.svg", "image/svg+xml", inputStream);
        fail("An external reference must be refused: " + svg);
      } catch (FileUploadException e) {
        assertEquals("Infected file detected. Uploading is forbidden", e.getMessage());
      }
    }

    String[] internal = { // A fragment reference points inside the document,
        "<svg xmlns=\"http://www.w3.org/2000/svg\"><defs><g id=\"a\"/></defs><use href=\"#a\"/></svg>",
        // and a bitmap embedded as a data URL
        "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><image xlink:href=\"data:image/png;base64,iVBORw0KGgo=\"/></svg>" };
    for (String svg : internal) {
      try (InputStream inputStream = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))) {
        // Passing means no exception, since validate has no return value to check.
        validator.validate("logo.svg", "image/svg+xml", inputStream);
      }
    }
  }

  /**
   * An external URL can be reached without a single <code>href</code> attribute : through a
   * stylesheet, a style attribute or a presentation attribute.
   */
  @Test
  public void testShouldRejectAnSvgReachingAnExternalResourceThroughCss() throws Exception {
    // These cases cover @import with and without url(), url() inside CDATA, quoted and padded
    // arguments, image-set and src. They also cover style attributes, the presentation attributes
    // fill, filter and mask, and escaped or commented forms.
    String[] external = { svg("<style>@import url(https://attacker.example/t.css);</style>"),
                          svg("<style>@import \"https://attacker.example/t.css\";</style>"),
                          svg("<style><![CDATA[ .a { fill: url(https://attacker.example/p#g); } ]]></style>"),
                          svg("<style>.a { background: url( 'https://attacker.example/p.png' ) }</style>"),
                          svg("<style>.a { background: image-set(\"https://attacker.example/p.png\" 1x) }</style>"),
                          svg("<style>.a { background: src(\"https://attacker.example/p.png\") }</style>"),
                          svg("<rect style=\"fill:url(https://attacker.example/p#g)\"/>"),
                          svg("<rect style=\"fill:url(&quot;//attacker.example/p#g&quot;)\"/>"),
                          svg("<rect fill=\"url(https://attacker.example/p#g)\"/>"),
                          svg("<rect filter=\"url(other.svg#blur)\"/>"),
                          svg("<rect mask=\"url(https://attacker.example/m#m)\"/>"),
                          // Character escapes and comments must not defeat the check
                          svg("<rect style=\"fill:u\\72l(https://attacker.example/p#g)\"/>"),
                          svg("<rect style=\"fill:url(/**/https://attacker.example/p#g)\"/>"),
                          svg("<style>@\\69mport url(https://attacker.example/t.css);</style>") };
    for (String svg : external) {
      // A new validator is created for each case inside assertRefused.
      assertRefused(svg);
    }
  }

  /**
   * References inside the document and embedded data URLs must not be mistaken for external resources.
   */
  @Test
  public void testShouldAcceptAnSvgReferencingOnlyItselfThroughCss() throws Exception {
    String[] internal = { // A gradient referenced by its identifier,
                          svg("<defs><linearGradient id=\"g\"/></defs><rect fill=\"url(#g)\"/>"),
                          svg("<defs><linearGradient id=\"g\"/></defs><rect style=\"fill: url( '#g' ); stroke: url(&quot;#g&quot;)\"/>"),
                          // A filter referenced from a stylesheet, next to a URL inside a CSS comment,
                          svg("<defs><filter id=\"f\"/></defs><style>.a { filter: url(#f); fill: red; } /* url(https://x) */</style><rect class=\"a\"/>"),
                          // A bitmap embedded as a data URL,
                          svg("<style>.a { background: url(data:image/png;base64,iVBORw0KGgo=) }</style><rect class=\"a\"/>"),
                          // An SVG data URL in a style attribute, and plain declarations touching no address at all
                          svg("<rect style=\"background-image: url('data:image/svg+xml;utf8,&lt;svg/&gt;')\"/>"),
                          svg("<style>.a { fill: #333; stroke: rgb(1, 2, 3) }</style><rect class=\"a\" style=\"opacity: .5\"/>") };
    // Each document gets a new validator, and acceptance is shown only by the absence of an
    // exception.
    for (String svg : internal) {
      try (InputStream inputStream = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))) {
        new SvgUploadValidator().validate("logo.svg", "image/svg+xml", inputStream);
      }
    }
  }

  /**
   * An animation can change an attribute after the fact, so a harmless <code>href</code> can be given
   * an external target by an animated value.
   */
  @Test
  public void testShouldRejectAnAnimationGivingAnHrefAnExternalTarget() throws Exception {
    // The target can come from to, values, from or by. xlink:href counts as href, and an
    // attributeName padded with spaces is still recognized.
    String[] external = { svg("<image><set attributeName=\"href\" to=\"https://attacker.example/p.png\"/></image>"),
                          svg("<image><set attributeName=\"xlink:href\" to=\"https://attacker.example/p.png\"/></image>"),
                          svg("<image><animate attributeName=\"href\" values=\"#a; https://attacker.example/p.png\" dur=\"1s\"/></image>"),
                          svg("<image><animate attributeName=\" href \" from=\"//attacker.example/p.png\" to=\"#a\" dur=\"1s\"/></image>"),
                          svg("<use><animate attributeName=\"href\" by=\"other.svg#a\" dur=\"1s\"/></use>") };
    for (String svg : external) {
      assertRefused(svg);
    }
  }

  /**
   * Animations of other attributes, or of an <code>href</code> towards the document itself, are accepted.
   */
  @Test
  public void testShouldAcceptAnAnimationOfOtherAttributesAndOfHrefToItself() throws Exception {
    // A set or animate that targets other attributes, or sends href only to fragments or a data
    // URL, is accepted.
    String[] allowed = { // A fill set to another colour,
                         svg("<rect><set attributeName=\"fill\" to=\"red\"/></rect>"),
                         // A geometry animation,
                         svg("<rect><animate attributeName=\"width\" values=\"1;5;9\" dur=\"1s\"/></rect>"),
                         // A fragment reference animated towards another fragment of the same document
                         svg("<defs><g id=\"a\"/><g id=\"b\"/></defs><use href=\"#a\"><set attributeName=\"href\" to=\"#b\"/></use>"),
                         svg("<defs><g id=\"a\"/><g id=\"b\"/></defs><use href=\"#a\"><animate attributeName=\"href\" values=\"#a;#b\" dur=\"1s\"/></use>"),
                         // and an href set to a bitmap embedded as a data URL
                         svg("<image><set attributeName=\"href\" to=\"data:image/png;base64,iVBORw0KGgo=\"/></image>") };
    for (String svg : allowed) {
      try (InputStream inputStream = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))) {
        new SvgUploadValidator().validate("logo.svg", "image/svg+xml", inputStream);
      }
    }
  }

  /**
   * The root declares both the SVG and xlink namespaces, so wrapped fragments can use xlink:href
   * without declaring it themselves.
   */
  private static String svg(String content) {
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
        + content
        + "</svg>";
  }

  /**
   * Expects only the "infected" message, so an ill-formed document would fail this check. The SVG
   * is included in the assertion message so a failing case can be identified.
   */
  private static void assertRefused(String svg) throws IOException {
    try (InputStream inputStream = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))) {
      new SvgUploadValidator().validate("logo.svg", "image/svg+xml", inputStream);
      fail("An external reference must be refused: " + svg);
    } catch (FileUploadException e) {
      assertEquals(svg, "Infected file detected. Uploading is forbidden", e.getMessage());
    }
  }

  @Test
  public void testSvgValidatorShouldNotSupportNonSvgFiles() {
    SvgUploadValidator validator = new SvgUploadValidator();

    // An XML or HTML file, or an office document, is not claimed by the SVG validator, even though
    // its content may be XML.
    assertFalse(validator.supports("document.xml", "application/xml"));
    assertFalse(validator.supports("page.html", "text/html"));
    assertFalse(validator.supports("presentation.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"));
    assertFalse(validator.supports("spreadsheet.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
  }

  /**
   * For example, groups = 3 gives <svg ...><g><g><g></g></g></g></svg>. The root declares only the
   * SVG namespace.
   */
  private void validateDeepSvg(SvgUploadValidator validator, int groups) throws Exception {
    String deepSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\">"
        + "<g>".repeat(groups)
        + "</g>".repeat(groups)
        + "</svg>";

    try (InputStream inputStream = new ByteArrayInputStream(deepSvg.getBytes(StandardCharsets.UTF_8))) {
      validator.validate("deep.svg", "image/svg+xml", inputStream);
    }
  }

  private void assertFileCreation(String fileName) {
    // The path is built by string concatenation under the temporary directory, so the corrected
    // name must be a legal single path element there.
    File f = new File(tmpDir + File.separator + fileName);
    // Deletion is registered before creation so the file is removed at JVM exit whatever happens
    // next.
    f.deleteOnExit();
    try {
      // A false return, meaning the file already exists, is not a failure. Only an IOException
      // fails the test.
      f.createNewFile();
    } catch (IOException ex) {
      fail("Can not create file with name: " + fileName);
    }
  }
}
