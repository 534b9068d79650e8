/*
 * An immutable row value built once through the constructor and read by CampaignAdapter through
 * its getters; changing a row means building a new item and passing a new list to setItems.
 */
package adapters;

/**
 * One row of the campaign list: the status is HTML, the icon a drawable id or null.
 */
public class CampaignItem {
    private final String id;
    private final String title;
    private final String status;
    private final String details;
    /**
     * Integer rather than int so that null can mean "no icon"; CampaignAdapter unboxes it only
     * after checking for null.
     */
    private final Integer icon;
    private final boolean selected;

    public CampaignItem(String id, String title, String status, String details, Integer icon, boolean selected) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.details = details;
        this.icon = icon;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }

    public Integer getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }
}
