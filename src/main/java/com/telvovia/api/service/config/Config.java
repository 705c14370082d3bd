/*
 * Holds the site configuration that fromJson builds with Gson. Each section is exposed through a
 * getter, and most through a setter too. isValid checks only the two highlighted categories and
 * the category list, so a Config that passes may still lack sections such as applications, billing
 * model or pay wall. toString prints every field for logging.
 */
package com.telvovia.api.service.config;

import com.google.gson.Gson;
import com.telvovia.api.data.Advertising;
import com.telvovia.api.data.AppConfig;
import com.telvovia.api.data.BillingModel;
import com.telvovia.api.data.Branding;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Features;
import com.telvovia.api.data.HighlightedCategory;
import com.telvovia.api.data.Location;
import com.telvovia.api.data.MobileDevices;
import com.telvovia.api.data.Streamer;
import com.telvovia.api.data.purchase.PayWall;

import java.util.List;

public class Config
{
    /**
     * Has no setter, so its value comes only from the JSON; it is null when the key is absent.
     */
    private LannebexConfig lannebex;

    public MyFamilyEndpoint getMyFamily() {
        return myFamily;
    }

    /**
     * Like lannebex and timeZone, readable only; it is null when the JSON omits it.
     */
    private MyFamilyEndpoint myFamily;
    /**
     * Left at 0 when the JSON has no id.
     */
    private int id;
    private String name;
    private Branding branding;
    private HighlightedCategory newRelease;
    private HighlightedCategory newlyAdded;
    private List<Category> categories;
    private List<Streamer> streamer;
    private List<AppConfig> applications;
    private MobileDevices mobileDevices;
    private Features features;
    private String timeZone;
    private Location location;
    private BillingModel billingModel;
    private Advertising advertising;
    private PayWall launcherPayWall;
    private RequestFrequency requestFrequency;

    /**
     * Returns false for null, for either highlighted category failing its own check, for a null
     * category list, or for any invalid category. An empty category list passes. Every check runs
     * instead of returning early, and ok never turns true again once false.
     */
    public static boolean isValid(Config c){
        if (c == null){
            return false;
        }
        boolean ok = true;

        if (!HighlightedCategory.isValid(c.newRelease)){
            ok = false;
        }

        if (!HighlightedCategory.isValid(c.newlyAdded)){
            ok = false;
        }

        if (c.categories == null){
            ok = false;
        }

        // Each category goes through Category.isValid; a single invalid entry in a list of ten
        // makes the whole config invalid.
        if (c.categories != null) {
            for (Category category : c.categories) {
                if (!ok || !Category.isValid(category)) {
                    ok = false;
                }
            }
        }

        return ok;
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Branding getBranding()
    {
        return branding;
    }

    public void setBranding( Branding branding )
    {
        this.branding = branding;
    }

    public HighlightedCategory getNewRelease()
    {
        return newRelease;
    }

    public void setNewRelease( HighlightedCategory newRelease )
    {
        this.newRelease = newRelease;
    }

    public HighlightedCategory getNewlyAdded()
    {
        return newlyAdded;
    }

    public void setNewlyAdded( HighlightedCategory newlyAdded )
    {
        this.newlyAdded = newlyAdded;
    }

    public List<Category> getCategories()
    {
        return categories;
    }

    public void setCategories( List<Category> categories )
    {
        this.categories = categories;
    }

    public List<Streamer> getStreamer()
    {
        return streamer;
    }

    public void setStreamer( List<Streamer> streamer )
    {
        this.streamer = streamer;
    }

    /**
     * Null when the JSON has no applications key, so callers iterating it must handle that case.
     */
    public List<AppConfig> getApplications()
    {
        return applications;
    }

    public void setApplications( List<AppConfig> applications )
    {
        this.applications = applications;
    }

    public MobileDevices getMobileDevices()
    {
        return mobileDevices;
    }

    public void setMobileDevices( MobileDevices mobileDevices )
    {
        this.mobileDevices = mobileDevices;
    }

    /**
     * May be null when the JSON carries no pay wall section.
     */
    public PayWall getLauncherPayWall()
    {
        return launcherPayWall;
    }

    public void setLauncherPayWall( PayWall launcherPayWall )
    {
        this.launcherPayWall = launcherPayWall;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation( Location location )
    {
        this.location = location;
    }

    public Features getFeatures()
    {
        return features;
    }

    public void setFeatures( Features features )
    {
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

    public LannebexConfig getLannebex() {
        return lannebex;
    }

    /**
     * Nested sections print through their own toString, and absent ones appear as null.
     */
    @Override
    public String toString() {
        return "Config{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", branding=" + branding +
                ", newRelease=" + newRelease +
                ", newlyAdded=" + newlyAdded +
                ", categories=" + categories +
                ", streamer=" + streamer +
                ", applications=" + applications +
                ", launcherPayWall=" + launcherPayWall +
                ", mobileDevices=" + mobileDevices +
                ", features=" + features +
                ", timeZone='" + timeZone + '\'' +
                ", location=" + location +
                ", lannebex=" + lannebex +
                ", myFamily=" + myFamily +
                ", billingModel=" + billingModel +
                ", advertising=" + advertising +
                ", requestFrequency=" + requestFrequency +
                '}';
    }

    public RequestFrequency getRequestFrequency() {
        return requestFrequency;
    }

    public void setRequestFrequency(RequestFrequency requestFrequency) {
        this.requestFrequency = requestFrequency;
    }

    /**
     * Gson matches JSON keys to field names, and keys it doesn't find leave fields null or 0. A
     * null string yields null, and malformed JSON throws JsonSyntaxException. The result is not
     * validated, so call isValid on it separately.
     */
    public static Config fromJson(Gson gson, String contentString){
        return gson.fromJson(contentString, Config.class);
    }
}
