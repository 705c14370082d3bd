/*
 * Holds a site's whole configuration as a mutable bean: branding, highlighted and regular
 * categories, streamers, applications, paywall, device, feature, billing and advertising settings.
 * Instances come either from JSON through fromJson, which lets Gson fill the private fields by
 * name, or from the service-layer Config through from, which copies the values one by one. isValid
 * then checks only the two highlighted categories and the category list. Every other field is
 * accepted as it is, null included.
 */
package com.telvovia.api.data;

import com.google.gson.Gson;
import com.telvovia.api.data.purchase.PayWall;
import com.telvovia.api.service.config.MyFamilyEndpoint;
import com.telvovia.api.service.config.LannebexConfig;

import java.util.List;

public class Config {
    /**
     * Defaults to 0 when the JSON leaves it out.
     */
    private int id;
    private String name;
    private Branding branding;
    private HighlightedCategory newRelease;
    private HighlightedCategory newlyAdded;
    /**
     * Must be non-null for isValid to pass. An empty list passes, because the loop then has
     * nothing to check.
     */
    private List<Category> categories;
    private List<Streamer> streamer;
    private List<AppConfig> applications;
    private PayWall launcherPayWall;
    private MobileDevices mobileDevices;
    private Features features;
    private String timeZone;
    private Location location;
    private BillingModel billingModel;
    private Advertising advertising;
    private LannebexConfig lannebex;
    private MyFamilyEndpoint myFamily;

    /**
     * Returns false for a null config. Otherwise it returns the AND of the two
     * highlighted-category checks and a check of every category.
     */
    public static boolean isValid(Config config) {
        if (config == null) return false;
        boolean validity = true;
        // &= always runs the newRelease check, while && on the next line skips the newlyAdded
        // check once validity is false. The result is the same either way; only which checks get
        // called differs.
        validity &= HighlightedCategory.isValid(config.newRelease);
        validity = validity && HighlightedCategory.isValid(config.newlyAdded);

        validity &= (config.categories != null);
        if(config.categories != null) {
            // After one category fails, && stops calling Category.isValid, but the loop still runs
            // to the end. Example: categories [ok, bad, ok] give true, then false, then false
            // again without calling the third check.
            for (Category category : config.categories) {
                validity = validity && Category.isValid(category);
            }
        }

        return validity;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    public HighlightedCategory getNewRelease() {
        return newRelease;
    }

    public void setNewRelease(HighlightedCategory newRelease) {
        this.newRelease = newRelease;
    }

    public HighlightedCategory getNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(HighlightedCategory newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Streamer> getStreamer() {
        return streamer;
    }

    public void setStreamer(List<Streamer> streamer) {
        this.streamer = streamer;
    }

    public List<AppConfig> getApplications() {
        return applications;
    }

    public void setApplications(List<AppConfig> applications) {
        this.applications = applications;
    }

    public MobileDevices getMobileDevices() {
        return mobileDevices;
    }

    public void setMobileDevices(MobileDevices mobileDevices) {
        this.mobileDevices = mobileDevices;
    }

    public PayWall getLauncherPayWall() {
        return launcherPayWall;
    }

    public void setLauncherPayWall(PayWall launcherPayWall) {
        this.launcherPayWall = launcherPayWall;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public BillingModel getBillingModel() {
        return billingModel;
    }

    public void setBillingModel(BillingModel billingModel) {
        this.billingModel = billingModel;
    }

    public Advertising getAdvertising() {
        return advertising;
    }

    public void setAdvertising(Advertising advertising) {
        this.advertising = advertising;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public LannebexConfig getLannebex() {
        return lannebex;
    }

    public void setLannebex(LannebexConfig lannebex) {
        this.lannebex = lannebex;
    }

    public MyFamilyEndpoint getMyFamily() {
        return myFamily;
    }

    public void setMyFamily(MyFamilyEndpoint myFamily) {
        this.myFamily = myFamily;
    }

    @Override
    public String toString() {
        // Leaves out lannebex and myFamily, so those two never appear in this output.
        final StringBuilder sb = new StringBuilder("Config{");
        sb.append("id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", branding=").append(branding);
        sb.append(", newRelease=").append(newRelease);
        sb.append(", newlyAdded=").append(newlyAdded);
        sb.append(", categories=").append(categories);
        sb.append(", streamer=").append(streamer);
        sb.append(", applications=").append(applications);
        sb.append(", launcherPayWall=").append(launcherPayWall);
        sb.append(", mobileDevices=").append(mobileDevices);
        sb.append(", features=").append(features);
        sb.append(", timeZone='").append(timeZone).append('\'');
        sb.append(", location=").append(location);
        sb.append(", billingModel=").append(billingModel);
        sb.append(", advertising=").append(advertising);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Does no validation, so pass the result to isValid, which returns false for a null result.
     * Malformed JSON makes Gson throw JsonSyntaxException instead of returning.
     */
    public static Config fromJson(Gson gson, String response) {
        return gson.fromJson(response, Config.class);
    }

    /**
     * Copies fourteen of the source's values. billingModel, lannebex and myFamily are not copied,
     * so they stay null on the result. A null argument makes the first getter call throw
     * NullPointerException, and the result is not passed through isValid here.
     */
    public static Config from(com.telvovia.api.service.config.Config config) {
        Config data = new Config();
        data.applications = config.getApplications();
        data.branding = config.getBranding();
        data.categories = config.getCategories();
        data.features = config.getFeatures();
        data.newlyAdded = config.getNewlyAdded();
        data.newRelease = config.getNewRelease();
        data.streamer = config.getStreamer();
        data.launcherPayWall = config.getLauncherPayWall();
        data.mobileDevices = config.getMobileDevices();
        data.timeZone = config.getTimeZone();
        data.location = config.getLocation();
        data.id = config.getId();
        data.name = config.getName();
        data.advertising = config.getAdvertising();
        return data;
    }
}
