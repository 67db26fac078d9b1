/*
 * Holds string and int constants: license and hidden-marker file names, a timestamp pattern,
 * license directory paths, codes for license type and hardware-check mode, small integer literals,
 * a distribution marker and white-list file names.
 */
package com.telvirel.license.common;

public class AizzbLicenseConst {

    /**
     * license文件名
     */
    public static final String LICENSE_TXT = "license.txt";
    public static final String LICENSE_DAT = "license.dat";
    public static final String TEMP = "TEMP";
    public static final String LICENSE_AIZZB_HIDE = "aizzb.hide";
    public static final String LICENSE_AIZZB_TXT = "aizzb.txt";
    public static final String LICENSE_HIDE = ".hide";
    /**
     * HH is the 0-23 hour, so five past two in the afternoon prints as 14:05:00 in the time part.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 操作系统-windows
     */
    public static final String WIN = "win";
    /**
     * 相对路径与windows系统下的license目录
     */
    public static final String RELATIVE_PATH = "./";
    /**
     * Has no drive letter or leading slash, so it resolves against the working directory unless a
     * caller adds a root.
     */
    public static final String WIN_PATH = "Program Files/Windows/license/";

    /**
     * Linux系统下的license目录
     */
    public static final String LINUX_PATH = "/etc/license/";

    /**
     * license类型，0代表试用，1代表永久
     */
    public static final String LICENSE_TYPE_TEMP = "0";
    public static final String LICENSE_TYPE_LONG = "1";

    /**
    *                              备注
     * IMPORT_HARDWARE      导入硬件信息
     * INPUT_HARDWARE       解密时需手动输入硬件信息
     * NO_HARDWARE          不验证硬件信息
     */
    public static final String IMPORT_HARDWARE = "0";

    /**
     * IMPORT_HARDWARE shares "0" with LICENSE_TYPE_TEMP and ZERO, so a hardware-check mode cannot
     * be told from a license type by its value alone.
     */
    public static final String INPUT_HARDWARE = "1";

    public static final String NO_HARDWARE = "2";

    /**
     * 固定值
     * ZERO             "0"
     * ZERO_INT            0
     * ONE_INT             1
     * TWO_INT             2
     * THREE_INT           3
     * FOUR_INT            4
     * FIVE_INT            5
     * SIX_INT             6
     */
    public static final String ZERO = "0";

    public static final int ZERO_INT  = 0;

    public static final int ONE_INT  = 1;

    public static final int TWO_INT  = 2;

    public static final int THREE_INT  = 3;

    public static final int FOUR_INT  = 4;

    public static final int FIVE_INT  = 5;

    public static final int SIX_INT  = 6;

    /**
     * 操作系统类型及lsb_release中的发行版标识
     */
    public static final String UOS_TYPE = "uos";
    /**
     * Lowercase with a trailing colon, so matching it against lsb_release output only succeeds
     * once that text is lowercased.
     */
    public static final String LSB_RELEASE_ID_FLAG = "distributor id:";

    /**
     * 白名单相关文件名
     */
    public static final String WHITE_LIST_ZZB = "IllyasvielVonEinzbern.zzb";
    public static final String WHITE_LIST_ZIP = "IllyasvielVonEinzbern.zip";

    public static final String WHITE_LIST_ZZB1 = "einzbern";

    public static final String WHITE_LIST_ZZB2 = "von";
    public static final String WHITE_LIST_TXT = "von.txt";
    public static final String WHITE_LIST_DAT = "von.dat";

    public static final String WHITE_LIST_ZZB3 = "illyasviel.dat";
    public static final String WHITE_LIST_PWD = "CHANGE_ME_WHITE_LIST_PASSWORD";

    public static final String WHITE_LIST_SN = "a";

    public static final String WHITE_LIST_DISK = "b";

}
