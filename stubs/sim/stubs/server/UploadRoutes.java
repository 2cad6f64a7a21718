/* Stand-in routes (see PixerServer for how to add one): the upload area of the Pixer server stand-in.
 * Pictures sent to frames (ShareActivity's multipart POST) and frame icons (PixerDataTracker.setPFIcon)
 * are stored under dataDir; the picture's CheckSum (CRC32 of the File part) is checked. */
package stubs.server;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class UploadRoutes {
    static void register(PixerServer s) {
        // File = the frame's 4-bit picture (image.bin), Image = the PNG; one copy per frame in
        // dataDir/pictures/<mac>/<n>.bin and .png.
        s.route("/Device/UploadMultiImage", c -> {
            Account a = c.account();
            byte[] bin = c.file("File");
            byte[] png = c.file("Image");
            if (bin == null || png == null) {
                throw new PixerServer.ApiError(400, "File and Image are required");
            }
            CRC32 crc = new CRC32();
            crc.update(bin);
            if (!String.valueOf(crc.getValue()).equals(c.field("CheckSum"))) {
                throw new PixerServer.ApiError(400, "CheckSum mismatch");
            }
            JSONArray macs = new JSONArray(c.field("MacAddress"));
            for (int i = 0; i < macs.length(); i++) {
                Frame f = s.frames.get(macs.getString(i));
                if (f == null || !f.visibleTo(a.userId)) {
                    throw new PixerServer.ApiError(400, "No such frame: " + macs.getString(i));
                }
            }
            for (int i = 0; i < macs.length(); i++) {
                File dir = new File(s.dataDir, "pictures/" + macs.getString(i));
                dir.mkdirs();
                String n = s.nextId();
                write(new File(dir, n + ".bin"), bin);
                write(new File(dir, n + ".png"), png);
                s.log("picture " + n + " from " + a.userId + " for " + macs.getString(i) + ": "
                        + bin.length + " bytes, direction " + c.field("Direction"));
            }
            return PixerServer.ok();
        });
        // The frame's icon, kept in dataDir/icons/<mac>.png; PFHeadImageUrl then names that file.
        s.route("/Member/UploadPhotoFrameHeadImage", c -> {
            Account a = c.account();
            Frame f = s.frames.get(String.valueOf(c.field("MacAddress")));
            byte[] icon = c.file("File");
            if (f == null || !f.visibleTo(a.userId) || icon == null) {
                throw new PixerServer.ApiError(400, "No such frame or no file");
            }
            File file = new File(s.dataDir, "icons/" + f.mac + ".png");
            file.getParentFile().mkdirs();
            write(file, icon);
            f.headImageUrl = file.toURI().toString();
            return PixerServer.ok();
        });
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
