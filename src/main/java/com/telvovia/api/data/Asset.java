package com.telvovia.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An on-demand asset (movie or episode), filled by Gson by field name. The summary form (category
 * lists) carries fewer fields than the full form (api/od/asset/{id}).
 */
public class Asset implements Serializable {

    private static final long serialVersionUID = 2618360466371624701L;

    private int id;
    private String title;
    private String description;
    private String classification;
    private int runningTimeSeconds;
    private String movie;
    private String trailer;
    private List<AssetImage> coverImages;
    private List<AssetImage> backgroundImages;
    private float price;
    private InAppItem inAppItem;
    private String purchaseDuration;
    private Series.Info series;
    private List<Person> people;
    // Set on the client for assets that came from a list and still need their details.
    private boolean summary;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getClassification() {
        return classification;
    }

    public int getRunningTimeSeconds() {
        return runningTimeSeconds;
    }

    public String getMovie() {
        return movie;
    }

    public String getTrailer() {
        return trailer;
    }

    public List<AssetImage> getCoverImages() {
        return coverImages;
    }

    public List<AssetImage> getBackgroundImages() {
        return backgroundImages;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public InAppItem getInAppItem() {
        return inAppItem;
    }

    public void setInAppItem(InAppItem inAppItem) {
        this.inAppItem = inAppItem;
    }

    public String getPurchaseDuration() {
        return purchaseDuration;
    }

    public void setPurchaseDuration(String purchaseDuration) {
        this.purchaseDuration = purchaseDuration;
    }

    /**
     * The series this asset is an episode of, or null for a movie.
     */
    public Series.Info getSeries() {
        return series;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setIsSummary(boolean summary) {
        this.summary = summary;
    }

    /**
     * The people credited in the given role (e.g. "Director", "Star"), in their billing order.
     */
    public List<Person> getSortedPeopleForRole(String role) {
        List<Person> result = new ArrayList<>();
        if (people != null) {
            for (Person person : people) {
                if (role.equals(person.getRole())) {
                    result.add(person);
                }
            }
        }
        Collections.sort(result, new Comparator<Person>() {
            @Override
            public int compare(Person p1, Person p2) {
                return p1.getOrder() - p2.getOrder();
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", classification='" + classification + '\'' +
                ", price=" + price +
                ", series=" + series +
                ", summary=" + summary +
                '}';
    }
}
