/*
 * Lists known mail domains, each bundling two avatar drawables, a label string and its domain
 * name, and maps a domain name back to its constant.
 */
package com.soldaro.tmpush;

/**
 * 邮箱域名
 */
public enum DomainEnum {

    CHINAUNICOM(R.drawable.unicom_avatar, R.drawable.account_unicom_avatar, R.string.domain_unicom, "chinaunicom.cn"),
    WO(R.drawable.wo_avatar, R.drawable.account_wo_avatar, R.string.domain_unicom_wo, "wo.com.cn"),
    QQ(R.drawable.qq_avatar, R.drawable.account_qq_avatar, R.string.domain_qq, "qq.com"),
    M126(R.drawable.mail126_avatar, R.drawable.account_126_avatar, R.string.domain_126, "126.com"),
    M163(R.drawable.mail163_avatar, R.drawable.account_163_avatar, R.string.domain_163, "163.com"),
    /**
     * GZEMAIL reuses the generic account avatar shared with OTHER rather than a domain-specific
     * one.
     */
    GZEMAIL(R.drawable.gzemail_avatar, R.drawable.account_other_avatar, R.string.domain_gzemail, "gzemail.cn"),
    YEAH(R.drawable.yeah_avatar, R.drawable.account_yeah_avatar, R.string.domain_yeah, "yeah.net"),
    M263(R.drawable.mail263_avatar, R.drawable.account_263_avatar, R.string.domain_263, "263.com"),
    FOXMAIL(R.drawable.foxmail_avatar, R.drawable.account_foxmail_avatar, R.string.domain_foxmail, "foxmail.com"),
    M21cn(R.drawable.mail21_avatar, R.drawable.account_21cn_avatar, R.string.domain_21cn, "21cn.com"),
    SOHU(R.drawable.sohu_avatar, R.drawable.account_sohu_avatar, R.string.domain_sohu, "sohu.com"),
    M189(R.drawable.mail189_avatar, R.drawable.account_189_avatar, R.string.domain_189, "189.cn"),
    M139(R.drawable.mail139_avatar, R.drawable.account_139_avatar, R.string.domain_139, "139.com"),
    TOM(R.drawable.tom_avatar, R.drawable.account_tom_avatar, R.string.domain_tom, "tom.com"),
    /**
     * OTHER is the fallback for any unmatched domain, so its empty domain name is never compared
     * during lookup.
     */
    OTHER(R.drawable.other_avatar, R.drawable.account_other_avatar, R.string.domain_other_mailbox, ""),;

    private String domainName;
    private int domainSrcResId;
    private int accountSrcResId;
    private int textResId;

    /**
     * Arguments come in the same order as in each constant above: two drawables, the label, then
     * the domain.
     */
    private DomainEnum(int domainSrcResId, int accountSrcResId, int textResId, String domainName) {
        this.domainSrcResId = domainSrcResId;
        this.accountSrcResId = accountSrcResId;
        this.textResId = textResId;
        this.domainName = domainName;
    }

    public int getDomainSrcResId() {
        return domainSrcResId;
    }

    public int getAccountSrcResId() {
        return accountSrcResId;
    }

    public int getTextResId() {
        return textResId;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * Scans the constants in declaration order and returns the first whose domain equals the input
     * ignoring case, so "QQ.com" yields QQ while "gmail.com" or null yields OTHER.
     */
    public static DomainEnum getDomainEnumByDomainName(String domainName) {
        DomainEnum domainE = OTHER;
        for(DomainEnum domainVal : values()) {
            // Only whole-domain equality counts, so a subdomain such as "mail.qq.com" does not
            // match QQ and falls back to OTHER.
            if(domainVal != OTHER && domainVal.getDomainName().equalsIgnoreCase(domainName)) {
                domainE = domainVal;
                break;
            }
        }

        return domainE;
    }
}
