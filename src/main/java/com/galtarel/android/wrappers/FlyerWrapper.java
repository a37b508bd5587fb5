/*
 * Holds one flyer's data: ids, image and link strings, dates kept as strings, counters, its
 * company and a download state. Most fields are public and also have getters and setters, and
 * toString renders the whole object as JSON via Gson. Identity rests only on ext_id compared
 * without case, so two flyers with the same ext_id but other differing fields are equal and hash
 * alike, which decides how they behave in sets, maps and contains checks.
 */
package com.galtarel.android.wrappers;

import com.google.gson.Gson;

import java.util.Locale;

public class FlyerWrapper {
    /**
     * Boxed, so it is null until set, unlike the primitive counters below.
     */
    public Integer id;
    public String ext_id;
    public String category_id;
    public String calameo_id;
    public String calameo_auth_id;
    public String preview_image;
    public String preview_image_large;
    /**
     * Stored as given; nothing in this class sorts or compares by it.
     */
    public int priority;
    public String name;
    public String download_url;
    public String static_url;
    /**
     * An int, not a boolean; getIs_national hands back the raw number.
     */
    public int is_national;
    /**
     * Dates here and in lastupdate and creationdate are plain strings with no parsing or format
     * check.
     */
    public String visible_from;
    public String valid_from;
    public String valid_to;
    /**
     * Primitive ints, so they default to 0 and can never be null.
     */
    public int views_count;
    public int downloads_count;
    public int imps_last_update;
    public int imps_done;
    public String share_url;
    /**
     * Both the nested company and company_id are stored, and each setter changes only its own
     * field.
     */
    public CompanyWrapper company;
    public int company_id;
    public String view_url;
    public String lastupdate;
    public String creationdate;
    public String size;
    public int site_version;
    /**
     * Defaults to false; as a public, non-transient field it is written by Gson in toString under
     * the key isCompanyRow.
     */
    public boolean isCompanyRow = false;
    private String promoted_image;
    /**
     * isDownloading and downloadId are private but not transient, so toString's JSON includes them
     * too; downloadId stays null until set.
     */
    private boolean isDownloading = false;
    private Long downloadId;
    private String campaign_url;
    /**
     * Read and written only through isAdsFree and setAdsFree, and written by toString under the
     * key ads_free.
     */
    private boolean ads_free;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCalameo_auth_id() {
        return calameo_auth_id;
    }

    public void setCalameo_auth_id(String calameo_auth_id) {
        this.calameo_auth_id = calameo_auth_id;
    }

    public String getCalameo_id() {
        return calameo_id;
    }

    public void setCalameo_id(String calameo_id) {
        this.calameo_id = calameo_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public CompanyWrapper getCompany() {
        return company;
    }

    public void setCompany(CompanyWrapper company) {
        this.company = company;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public String getCreationdate() {
        return creationdate;
    }

    public void setCreationdate(String creationdate) {
        this.creationdate = creationdate;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public int getDownloads_count() {
        return downloads_count;
    }

    public void setDownloads_count(int downloads_count) {
        this.downloads_count = downloads_count;
    }

    public String getExt_id() {
        return ext_id;
    }

    public void setExt_id(String ext_id) {
        this.ext_id = ext_id;
    }

    public int getImps_done() {
        return imps_done;
    }

    public void setImps_done(int imps_done) {
        this.imps_done = imps_done;
    }

    public int getImps_last_update() {
        return imps_last_update;
    }

    public void setImps_last_update(int imps_last_update) {
        this.imps_last_update = imps_last_update;
    }

    public int getIs_national() {
        return is_national;
    }

    public void setIs_national(int is_national) {
        this.is_national = is_national;
    }

    public String getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreview_image() {
        return preview_image;
    }

    public void setPreview_image(String preview_image) {
        this.preview_image = preview_image;
    }

    /**
     * Unlike most accessors here, this pair uses a camelCase name for preview_image_large.
     */
    public String getPreviewImageLarge() {
        return preview_image_large;
    }

    public void setPreviewImageLarge(String preview_image_large) {
        this.preview_image_large = preview_image_large;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSite_version() {
        return site_version;
    }

    public void setSite_version(int site_version) {
        this.site_version = site_version;
    }

    public String getValid_from() {
        return valid_from;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    public String getValid_to() {
        return valid_to;
    }

    public void setValid_to(String valid_to) {
        this.valid_to = valid_to;
    }

    public String getView_url() {
        return view_url;
    }

    public void setView_url(String view_url) {
        this.view_url = view_url;
    }

    public int getViews_count() {
        return views_count;
    }

    public void setViews_count(int views_count) {
        this.views_count = views_count;
    }

    public String getStatic_url() {
        return static_url;
    }

    public void setStatic_url(String static_url) {
        this.static_url = static_url;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public String getVisible_from() {
        return visible_from;
    }

    public void setVisible_from(String visible_from) {
        this.visible_from = visible_from;
    }

    public boolean isCompanyRow() {
        return isCompanyRow;
    }

    public void setCompanyRow(boolean isCompanyRow) {
        this.isCompanyRow = isCompanyRow;
    }

    public String getCampaign_url() {
        return campaign_url;
    }

    public void setCampaign_url(String campaign_url) {
        this.campaign_url = campaign_url;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getPromoted_image() {
        return promoted_image;
    }

    public void setPromoted_image(String promoted_image) {
        this.promoted_image = promoted_image;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isAdsFree(){
        return ads_free;
    }

    public void setAdsFree(boolean adsFree) {
        this.ads_free = adsFree;
    }

    @Override
    public String toString(){
        Gson gson = new Gson();
        // Gson reads private fields and skips nulls by default, so unset strings and downloadId
        // are omitted, while unset ints show as 0.
        return gson.toJson(this);
    }

    /**
     * Two flyers are equal when their ext_id values match ignoring case, or are both null; no
     * other field is compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if(o instanceof FlyerWrapper){
            // A null ext_id matches only another null; otherwise equalsIgnoreCase returns false
            // for a null other value. Example: "AB12" equals "ab12".
            equal = this.ext_id == null ? ((FlyerWrapper) o).ext_id == null : this.ext_id.equalsIgnoreCase(((FlyerWrapper) o).ext_id);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT makes "AB12" and "ab12" both hash like "ab12", just as
        // equals treats them as one id; a null ext_id hashes to 0.
        return ext_id == null ? 0 : ext_id.toLowerCase(Locale.ROOT).hashCode();
    }
}
