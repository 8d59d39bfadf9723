package org.sydaRio.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import org.apache.commons.codec.digest.DigestUtils;
import org.sydaRio.entity.FileInfo;
import org.sydaRio.gui.TaskItem;

public class FileShareUtil {
    private static final String IMG_PATH = "/org/sydaRio/img/";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Image> images = new HashMap<>();

    /**
     * A new 32 character lowercase hex key on each call, made from the user id, the time and
     * random bits.
     */
    public static String getKey(String userid) {
        return DigestUtils.md5Hex(userid + System.currentTimeMillis() + randomHexString(32));
    }

    /**
     * len random uppercase hex digits.
     */
    public static String randomHexString(int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = HEX[RANDOM.nextInt(16)];
        }
        return new String(chars);
    }

    /**
     * Icon for a file list type: FileInfo.FOLDER, FileInfo.root, or any file extension.
     */
    public static Image getFileShareImage(String ext) {
        if (FileInfo.FOLDER.equals(ext)) {
            return getImgByExt("folder.png");
        }
        if (FileInfo.root.equals(ext)) {
            return getImgByExt("root.png");
        }
        return getImgByExt("file.png");
    }

    /**
     * A picture bundled under /org/sydaRio/img/, loaded once.
     */
    public static synchronized Image getImgByExt(String name) {
        return images.computeIfAbsent(name,
                n -> new Image(FileShareUtil.class.getResource(IMG_PATH + n).toExternalForm()));
    }

    /**
     * Same units as the task list.
     */
    public static String getFormattedLength(Long length) {
        return TaskItem.getFormattedLength(length);
    }
}
