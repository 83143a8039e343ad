package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * The upload host of the stand-in (UploadPictureWS, "picts"): reads the multipart body, keeps the
 * file in Store.files under the path the client later builds, and answers res {id, path}.
 */
class Uploads {

    static final String BAD_IMAGE = "IMAGE MUST BE GIF, PNG OR JPG AND SIZE BE LESS THAN 5M";

    /**
     * Stores field "pic" at /pics/{type}/{force_image_name or new id}.{ext}: videos ({id}_vid or a
     * video file) keep their extension, pictures named by the client get ".jpg" as the client's
     * paths say, the others the extension of their format.
     */
    static JSONObject upload(Req r, Map<String, byte[]> files, Map<String, String> names) throws Exception {
        r.user();
        byte[] pic = files.get("pic");
        String fileName = names.getOrDefault("pic", "").toLowerCase();
        String fileExt = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        String force = r.param("force_image_name");
        if (pic == null || pic.length == 0 || pic.length > 5 * 1024 * 1024)
            throw Req.ko(BAD_IMAGE);
        boolean video = (force != null && force.endsWith("_vid")) || fileExt.equals("mp4") || fileExt.equals("3gp");
        String format = imageFormat(pic, fileExt);
        if (!video && format == null)
            throw Req.ko(BAD_IMAGE);
        String ext = video ? (fileExt.equals("3gp") ? "3gp" : "mp4") : force != null ? "jpg" : format;
        String type = r.param("type", "pub").replaceAll("[^a-z]", "");
        ModerationHandlers.checkUpload(r, type);
        String id = r.store.newId();
        String name = force != null ? force.replaceAll("[/\\\\]", "") : "up" + id;
        String path = "/pics/" + (type.isEmpty() ? "pub" : type) + "/" + name + "." + ext;
        r.store.files.put(path, pic);
        r.store.uploads.put(id, path);
        return Req.ok().put("res", new JSONObject().put("id", id).put("path", path));
    }

    /** "png", "gif" or "jpg" from the magic bytes, else from the file's extension; null if neither. */
    private static String imageFormat(byte[] b, String fileExt) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "png";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return "gif";
        if (b.length > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8)
            return "jpg";
        if (fileExt.equals("png") || fileExt.equals("gif"))
            return fileExt;
        return fileExt.equals("jpg") || fileExt.equals("jpeg") ? "jpg" : null;
    }

    /** Splits a multipart/form-data body into text fields (params) and files (bytes and file name). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                               Map<String, byte[]> files, Map<String, String> names) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break; // closing delimiter
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), skip = 4;
            if (headEnd < 0 || headEnd > next) { // bare LF line ends
                headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                skip = 2;
            }
            if (headEnd < 0 || next < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 1 && body[end - 1] == '\n')
                end -= (end >= 2 && body[end - 2] == '\r') ? 2 : 1; // the line end before the delimiter belongs to it
            byte[] data = Arrays.copyOfRange(body, headEnd + skip, Math.max(headEnd + skip, end));
            String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.matches("(?is).*filename=\".*")) {
                files.put(name, data);
                names.put(name, head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
