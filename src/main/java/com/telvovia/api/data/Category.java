package com.telvovia.api.data;

import java.io.Serializable;

/**
 * A category of assets, filled by Gson by field name.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = -1942311740213584150L;

    private int id;
    private String name;
    private int numAssets;
    // The picture of a promoted category.
    private String image;

    /**
     * A category needs a name: it is shown and used as a key.
     */
    public static boolean isValid(Category category) {
        return category != null && category.name != null;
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

    public int getNumAssets() {
        return numAssets;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", numAssets=" + numAssets +
                '}';
    }
}
