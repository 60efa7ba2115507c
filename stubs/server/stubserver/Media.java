/*
 * Stand-in for the vendor's servers (not the vendor's code): the bytes the stand-in serves,
 * made on the spot (images, QR codes, zips, APK-shaped zips), the password cipher and the
 * self-signed key for its https port.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {
    static final String KEY = "lornelia.cloudtv";

    private Media() {
    }

    /** A picture of the given size in a colour taken from the text, with the text written on it. */
    static byte[] image(String text, int w, int h, String format) {
        return image(text, w, h, format, true);
    }

    /** A picture of the given size in a colour taken from the text, with or without the text on it. */
    static byte[] image(String text, int w, int h, String format, boolean captioned) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((text.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 6)));
        if (captioned)
            g.drawString(text, w / 12, h / 2);
        g.dispose();
        return write(img, format);
    }

    /** A PNG QR code of data, drawn with zxing. */
    static byte[] qr(String data, int size) {
        try {
            BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            return write(img, "png");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] write(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A flat zip of the given entries, in their order. */
    static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    z.putNextEntry(new ZipEntry(e.getKey()));
                    z.write(e.getValue());
                    z.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** n bytes of a pattern taken from the name, for media whose content nobody reads. */
    static byte[] filler(String name, int n) {
        byte[] b = new byte[n];
        int x = name.hashCode() | 1;
        for (int i = 0; i < n; i++) {
            x = x * 1103515245 + 12345;
            b[i] = (byte) (x >>> 16);
        }
        return b;
    }

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** The password cipher of the API: Base64 of the UTF-8 bytes XOR the key. */
    static String encrypt(String plain) {
        byte[] p = plain.getBytes(StandardCharsets.UTF_8), k = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < p.length; i++)
            p[i] ^= k[i % k.length];
        return base64(p);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the self-signed key with keytool if the file is missing; the names go in its SAN. */
    static void keystore(File file, List<String> hosts) throws IOException, InterruptedException {
        if (file.exists())
            return;
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts)
            san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + hosts.get(0), "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", file.getAbsolutePath(), "-storepass", "changeit", "-keypass", "changeit"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !file.exists())
            throw new IOException("keytool failed: " + out);
    }
}
