/*
 * Sorts an attachment into an AttachmentType from its MIME type, falling back to the filename for
 * generic binary data, and picks a drawable icon for that type. The enum also turns a stored
 * ordinal back into its constant.
 */
package com.NY19000966.schoolwires.mobile;

import java.util.HashMap;
import java.util.Map;

public class AttachType {
    public enum AttachmentType {
        NONE,
        TEXT,
        HTML,
        PRESENTATION,
        ZIP,
        PDF,
        LINK,
        AUDIO,
        VIDEO,
        SURVEY,
        IMAGE;

        /**
         * Keyed by each constant's ordinal and filled once by the static block below; the raw type
         * is why lookups need a cast.
         */
        private static Map map = new HashMap<>();

        static {
            for (AttachmentType pageType : AttachmentType.values()) {
                map.put(pageType.ordinal(), pageType);
            }
        }

        /**
         * Returns null for any value outside the ordinals 0 to 10, e.g. 5 gives PDF but 11 gives
         * null.
         */
        static AttachmentType IntToAttachType(int i) {
            return (AttachmentType) map.get(i);
        }
    }

    public static AttachmentType DetectAttachType(String mimeType, String filename) {
        // The MIME type must contain a slash; otherwise index 1 does not exist and the lookup of
        // the minor part throws.
        String splitMime[] = mimeType.split("/");
        String major = splitMime[0], minor = splitMime[1];

        if (major.equals("image"))
            return AttachmentType.IMAGE;

        if (major.equals("video"))
            return AttachmentType.VIDEO;

        if (major.equals("audio"))
            return AttachmentType.AUDIO;

        if (major.equals("text")) {
            if (minor.equals("html")) {
                return AttachmentType.HTML;
            } else {
                return AttachmentType.TEXT;
            }
        }

        if (major.equals("application")) {
            // The substring test also catches variants such as "x-tar" and "x-gtar".
            if (minor.equals("zip") || minor.contains("tar")) {
                return AttachmentType.ZIP;
            }
            if (minor.equals("pdf")) {
                return AttachmentType.PDF;
            }

            if (minor.contains("presentation") || minor.contains("powerpoint")){ 
                return AttachmentType.PRESENTATION;
            }

            //  RAR files come down as octet-stream mime type.  If we have
            //  a filename with rar in it, assume a zip file
            if (minor.contains("octet-stream")) {
                // The suffix test is case-sensitive, so "FILE.RAR" yields NONE.
                if (filename != null && filename.endsWith(".rar"))
                    return AttachmentType.ZIP;
                else
                    return AttachmentType.NONE;
            }
        }

        return AttachmentType.NONE;
    }

    /**
     * Types with no case of their own, such as IMAGE, HTML, TEXT, SURVEY and NONE, get the generic
     * document icon.
     */
    public static int ResourceForAttachType(AttachmentType attachmentType) {
        switch (attachmentType) {
            case ZIP:
                return R.drawable.zip;
            case PDF:
                return R.drawable.p_d_f;
            case VIDEO:
                return R.drawable.video;
            case AUDIO:
                return R.drawable.audio;
            case PRESENTATION:
                return R.drawable.presentation;
            case LINK:
                return R.drawable.link;
            default:
                return R.drawable.document_text;
        }
    }
}
