/*
 * Enumerates the status codes and Chinese messages that license activation and validation report,
 * each constant pairing a string code with a description. Callers put value() into result maps and
 * compare returned codes against it, so the codes must stay distinct and unchanged.
 */
package com.telvirel.license.enums;

/**
 * <p>
 * 授权状态
 * </p>
 *
 */
public enum LicenseStatus {

    /**
     * 激活成功 和 激活失败
     */
    SUCCESS("2000", "激活成功"),
    /**
     * Codes are grouped by prefix: 11xx for file and data problems, 12xx and 13xx for the
     * permanent and trial variants, 14xx for passed checks and 15xx for the generic hardware and
     * validity checks, while 2000 and 1000 are the overall activation outcome.
     */
    FAILED("1000", "激活失败"),
    /**
     * license激活类型状态码
     */
    LICENSE_FILE_NOT_EXIST("1100", "license.dat文件不存在"),
    LICENSE_ALL_EMPTY("1101","当前license.dat硬件信息为空,有效期为空，license.dat不可用"),
    LICENSE_VALID_TIME_BEFORE_HIDE("1102","当前license.dat有效期在上次打点时间之前，license.dat不可用"),
    LICENSE_SYSTEM_TIME_BEFORE("1103", "当前客户机系统时间在上次打点时间之前，系统时间不准确"),
    SOFT_CODE_ERROR("1104", "当前license.dat中软件代码与本系统软件代码不一致"),
    LICENSE_DATA_ERROR("1105", "当前license.dat中数据有误"),
    LONG_LICENSE_HARD_EMPTY("1200", "当前永久版license.dat硬件信息为空，license.dat不可用"),
    LONG_LICENSE_HARD_NOT_MATCH("1201", "当前永久版license.dat硬件信息与客户机信息不匹配，license.dat不可用"),
    LONG_LICENSE_BEFORE_SYS_TIME("1202","当前永久版license.dat有效期在系统时间之前，license.dat已过期"),
    TEMP_LICENSE_VALID_TIME_EMPTY("1300", "当前试用版license.dat有效期为空，license.dat不可用"),
    TEMP_LICENSE_BEFORE_SYS_TIME("1301", "当前试用版license.dat有效期在系统时间之前，license.dat已过期"),
    LICENSE_HARD_EMPTY("1500", "当前license.dat硬件信息为空，license.dat不可用"),
    LICENSE_HARD_NOT_MATCH("1501", "当前license.dat硬件信息与客户机信息不匹配，license.dat不可用"),
    LICENSE_VALID_TIME_EMPTY("1502", "当前license.dat有效期为空，license.dat不可用"),
    LICENSE_BEFORE_SYS_TIME("1503", "当前license.dat有效期在系统时间之前，license.dat已过期"),
    LICENSE_CHECK_SUCCESS("1400", "当前license.dat校验通过，license.dat可用"),
    LICENSE_HIDE_COMPARE_SUCCESS("1401","当前license.dat与隐藏打点文件匹配成功，license.dat可用"),
    /**
     * 系统繁忙
     */
    SYSTEM_UNKNOWN_ERROR("-1", "系统繁忙，请稍后再试....");

    /**
     * 返回值
     */
    private String value;
    /**
     * 描述
     */
    private String desc;

    LicenseStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns the code string rather than the constant name, because result maps carry this string
     * under their code entry.
     */
    public String value() {
        return this.value;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "LicenseStatus{" +
                "value='" + value + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
