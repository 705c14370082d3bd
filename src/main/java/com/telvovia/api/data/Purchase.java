/*
 * Stores a purchase as a row of the ORMLite table purchases, with id as the primary key and start,
 * end and type kept as text. ORMLite builds instances with the no-argument constructor and fills
 * the public fields. Other code can use the four-argument constructor. equals and hashCode use the
 * same four fields, so equal purchases hash alike.
 */
package com.telvovia.api.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "purchases")
public class Purchase {

    @DatabaseField
    public String end;
    /**
     * Primary key, so each id must be unique within the table.
     */
    @DatabaseField(id= true)
    public int id;
    @DatabaseField
    public String start;
    @DatabaseField
    public String type;

    public Purchase() {
    }

    public Purchase(int id, String type, String start, String end) {
        this.end = end;
        this.id = id;
        this.start = start;
        this.type = type;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Purchase{");
        sb.append("end='").append(end).append('\'');
        sb.append(", start='").append(start).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", id=").append(id);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a Purchase.
        if (o == null || Purchase.class != o.getClass()) return false;

        Purchase purchase = (Purchase) o;

        if (getId() != purchase.getId()) return false;
        // Null-safe comparison: two null starts count as equal, but null and non-null do not.
        if (getStart() != null ? !getStart().equals(purchase.getStart()) : purchase.getStart() != null)
            return false;
        if (getEnd() != null ? !getEnd().equals(purchase.getEnd()) : purchase.getEnd() != null)
            return false;
        return !(getType() != null ? !getType().equals(purchase.getType()) : purchase.getType() != null);

    }

    @Override
    public int hashCode() {
        // Example: with start, end and type all null and id 7, the result is ((0*31+0)*31+0)*31+7
        // = 7.
        int result = getStart() != null ? getStart().hashCode() : 0;
        result = 31 * result + (getEnd() != null ? getEnd().hashCode() : 0);
        result = 31 * result + (getType() != null ? getType().hashCode() : 0);
        result = 31 * result + getId();
        return result;
    }
}
