/*
 * Builds the body of a multipart/form-data upload on a caller's DataOutputStream. writeFormFields
 * writes each form field as its own part, and writeFiles writes one uploadfiles[] part per file
 * URI. Images are re-encoded through decodeSampledBitmap when a size limit is set or a PNG is to
 * become JPEG. Every part begins with a CRLF and the random boundary line made in the constructor.
 * Neither method writes closingBoundaryLine, and the listener hears only onProgress from them.
 */
package app.common;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MultipartUploader {

    /**
     * A 64-character alphabet: dash, underscore, ten digits and both cases of the 26 letters.
     */
    public final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public final UploadListener listener;
    public final ContentResolver contentResolver;
    public final Map<String, String> formFields;
    public final List<String> fileUris;

    public final String boundary;
    public final String boundaryLine;
    public final String closingBoundaryLine;

    public String fileName;
    public String title;

    /**
     * Where the body is posted and the credentials of its Authorization header; the uploading
     * service sets them and opens the connection itself.
     */
    public String url;
    public String userId;
    public String authToken;

    public int maxImageSize;
    public boolean convertPngToJpeg;

    public String errorMessage;

    public MultipartUploader(UploadListener listener, ContentResolver contentResolver, Map<String, String> formFields, List<String> fileUris) {
        this.listener = listener;
        this.contentResolver = contentResolver;
        this.formFields = formFields;
        this.fileUris = fileUris;

        // The boundary length is 30 plus 0 to 10, so 30 to 40 characters, each drawn at random
        // from BOUNDARY_CHARS. The randomness makes it unlikely to occur inside file bytes.
        Random random = new Random();
        int length = 30 + random.nextInt(11);

        StringBuilder buffer = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            buffer.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
        boundary = buffer.toString();
        boundaryLine = "--" + boundary + "\r\n";
        closingBoundaryLine = "--" + boundary + "--\r\n";

        maxImageSize = 0;
        convertPngToJpeg = true;
    }

    public final void writeFiles(DataOutputStream dos) throws IOException {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        InputStream fis = null;

        int index = 0;
        for (String fileUri : fileUris) {
            // Progress is reported before each file is written, as the zero-based index and the
            // share already done. With four files the percentages are 0, 25, 50 and 75; 100 is
            // never sent here.
            if (listener != null)
                listener.onProgress(index, (int) (((float) index / (float) fileUris.size()) * 100));

            index++;
            String fileMimeType;

            Uri uri = Uri.parse(fileUri);
            String uriScheme = uri.getScheme();
            // file: URIs get their type from the text after the last dot of the last path segment,
            // so photo.png gives image/png. Other schemes ask the content resolver.
            if ((uriScheme != null) && uriScheme.equals("file")) {
                String fileUriLastPath = uri.getLastPathSegment();
                fileMimeType = mime.getMimeTypeFromExtension(fileUriLastPath.substring(fileUriLastPath.lastIndexOf('.') + 1));
            } else {
                fileMimeType = contentResolver.getType(uri);
            }
            // A type that can't be told is sent as plain bytes.
            if (fileMimeType == null) fileMimeType = "application/octet-stream";

            String fileExtension;
            // Part filenames come from the one-based index, never from the source name. With
            // conversion on, a PNG that is the second file is named image2 with the extension the
            // map returns for image/jpeg.
            if (fileMimeType.substring(0, 5).equals("image")) {
                if (convertPngToJpeg && fileMimeType.equals("image/png"))
                    fileExtension = "image" + index + "." + mime.getExtensionFromMimeType("image/jpeg");
                else
                    fileExtension = "image" + index + "." + mime.getExtensionFromMimeType(fileMimeType);
            } else {
                fileExtension = "file" + index + "." + mime.getExtensionFromMimeType(fileMimeType);
            }

            try {
                // Re-encoding happens only for images, and only when a size limit is set or a PNG
                // must become JPEG. Every other file is copied byte for byte, in 4096-byte chunks,
                // in the else branch.
                if (fileMimeType.substring(0, 5).equals("image") &&
                        (maxImageSize > 0 || (convertPngToJpeg && fileMimeType.equals("image/png")))) {
                    Bitmap bitmap = decodeSampledBitmap(uri, maxImageSize);

                    if (bitmap != null) {
                        StringBuilder partIntro = new StringBuilder();
                        partIntro.append("\r\n").append(boundaryLine).append("Content-Disposition: form-data; name=\"uploadfiles[]\"; filename=\"")
                                .append(fileExtension).append("\"\r\nContent-Type: ");
                        // The declared type is JPEG for every re-encoded image except a PNG with
                        // conversion off, matching the format chosen for compress below.
                        if (convertPngToJpeg || !fileMimeType.equals("image/png"))
                            partIntro.append("image/jpeg");
                        else
                            partIntro.append(fileMimeType);
                        partIntro.append("\r\nContent-Transfer-Encoding: binary\r\n\r\n");
                        dos.write(partIntro.toString().getBytes(Charset.defaultCharset()));

                        if (fileMimeType.equals("image/png") && !convertPngToJpeg)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 0, dos);
                        else
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, dos);

                        bitmap.recycle();
                    }
                } else {
                    dos.write(("\r\n" + boundaryLine + "Content-Disposition: form-data; name=\"uploadfiles[]\"; filename=\"" +
                            fileExtension + "\"\r\nContent-Type: " + fileMimeType + "\r\nContent-Transfer-Encoding: binary\r\n\r\n")
                            .getBytes(Charset.defaultCharset()));
                    fis = contentResolver.openInputStream(uri);
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = fis.read(buffer)) != -1)
                        dos.write(buffer, 0, length);
                }
                dos.writeBytes("\r\n");
                dos.flush();
            } catch (FileNotFoundException ex) {
                // A file that is gone fails the upload rather than leaving it out unnoticed.
                throw ex;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            }

        }
    }

    public final Bitmap decodeSampledBitmap(Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;

        // Bounds are read first with inJustDecodeBounds, which fills outWidth and outHeight
        // without allocating pixels. The stream is then reopened for the real decode because the
        // first one has been consumed.
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            try (InputStream bounds = contentResolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // The sample size is the rounded ratio of the longer side to maxSize: 4000x3000 with
            // maxSize 1000 gives round(4.0)=4 and decodes about 1000x750. Images within the limit,
            // or a maxSize of 0, stay at 1. BitmapFactory rounds the value down to a power of two,
            // so a ratio of 3 decodes at half size.
            if (imageWidth > maxSize || imageHeight > maxSize) {
                int widthRatio = Math.round((float) imageWidth / (float) maxSize);
                int heightRatio = Math.round((float) imageHeight / (float) maxSize);
                inSampleSize = ((imageWidth > imageHeight) ? widthRatio : heightRatio);
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        try (InputStream in = contentResolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public final void writeFormFields(DataOutputStream dos) throws IOException {
        StringBuilder formField = new StringBuilder();
        // Each field becomes a part with only a Content-Disposition header and its value. All
        // parts are built into one string, in the map's iteration order, and written in a single
        // call.
        for (String key : formFields.keySet())
            formField.append("\r\n").append(boundaryLine).append("Content-Disposition: form-data; name=\"")
                    .append(key).append("\"\r\n\r\n").append(formFields.get(key));
        dos.write(formField.toString().getBytes(Charset.defaultCharset()));
    }

    public interface UploadListener {
        /**
         * Of these, writeFiles calls only onProgress, passing the file index and a percentage.
         */
        void onStart();
        void onProgress(Integer... progress);
        void onComplete(JSONObject result);
    }

}
