/*
 * Part of the stand-in sites (see Site): the DataLife-Engine site in windows-1251 that the first
 * catalogue UI reads at Domen.GET. Each page is computed from the catalogue.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Kinokong {

    private Kinokong() {
    }

    public static void register(Site site) {
        // Posters and screenshots: a small solid image, its colour taken from the path.
        site.on("/uploads/", request -> request.bytes("image/png", png(request.path.hashCode() & 0xffffff)));
        site.on("/video/", Kinokong::video);
        KinokongPlaylists.register(site);
        KinokongLists.register(site);
        KinokongFilm.register(site);
        KinokongAccount.register(site);
    }

    /** A catalogue film's video file, /video/ID/…: the start of an MP4; any other path is not found. */
    static void video(Request request) throws java.io.IOException {
        String[] path = request.path.split("/");
        if (path.length > 3 && path[2].matches("\\d+") && request.site.catalogue.byId(Integer.parseInt(path[2])) != null)
            request.bytes("video/mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        else
            request.notFound();
    }

    /** An 8x8 PNG of one colour. */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 8; y++) {
                raw.write(0);
                for (int x = 0; x < 8; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] data = new byte[512];
            data = java.util.Arrays.copyOf(data, deflater.deflate(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", data);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(int32(data.length));
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int n) {
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }
}
