/*
 * Static pass-through from FileFacade to FileIo's text read and write methods. Every argument,
 * return value and IOException passes through unchanged.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public final class FileFacade extends FileIoBase {

    public static String readText(File file, Charset hintCharset, int mode, Object forbiddenUnicode)
            throws IOException {
        return FileIo.readText(file, hintCharset, mode, forbiddenUnicode);
    }

    public static void writeText(File file, String content, Charset charset, int mode, Object forbiddenUnicode)
            throws IOException {
        FileIo.writeText(file, content, charset, mode, forbiddenUnicode);
    }
}
