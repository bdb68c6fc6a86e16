package org.welvelix.upload;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;

/**
 * Stores the file of a multipart upload request under
 * <code>java.io.tmpdir/upload/uploadId</code>, with a corrected name, once unsafe SVG files are refused.
 */
public class UploadService {

  private final SvgUploadValidator svgUploadValidator = new SvgUploadValidator();

  /**
   * Replaces each character that a file name can't hold, <code>\ / : * ? " &lt; &gt; |</code>, with '_'.
   */
  public String correctFileName(String fileName) {
    return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  public File createUploadResource(String uploadId, HttpServletRequest request) throws FileUploadException {
    if (uploadId == null || uploadId.contains(".") || uploadId.contains("/") || uploadId.contains("\\")) {
      throw new FileUploadException("Upload id " + uploadId + " is not valid, it cannot be null or contain '.' , '/' or '\\'");
    }
    DiskFileItem item = new JakartaServletDiskFileUpload().parseRequest(request)
                                                          .stream()
                                                          .filter(fileItem -> !fileItem.isFormField())
                                                          .findFirst()
                                                          .orElseThrow(() -> new FileUploadException("No file was sent in the upload request"));
    try {
      if (svgUploadValidator.supports(item.getName(), item.getContentType())) {
        try (InputStream inputStream = item.getInputStream()) {
          svgUploadValidator.validate(item.getName(), item.getContentType(), inputStream);
        }
      }
      File folder = new File(System.getProperty("java.io.tmpdir"), "upload" + File.separator + uploadId);
      folder.mkdirs();
      File file = new File(folder, correctFileName(item.getName()));
      item.write(file.toPath());
      return file;
    } catch (FileUploadException e) {
      throw e;
    } catch (IOException e) {
      throw new FileUploadException("Cannot store the upload " + uploadId, e);
    }
  }
}
