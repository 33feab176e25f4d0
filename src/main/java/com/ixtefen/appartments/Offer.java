/*
 * Data holder for one property listing: a JSON parser fills it through setters and the list
 * adapter reads it through getters. Several setters (year, modifiedAt, ownerName, expiresAt,
 * soldAt, contactEmail) accept a value and store nothing, so calling them changes no getter's
 * result. createdAt is declared at the end of the class but is an ordinary field like the others.
 */
package com.ixtefen.appartments;

public class Offer {

    private long id;

    private String title;

    private String subtitle;

    /**
     * Numeric listing kind. The adapter shows 1 with a sale label, 2 with a rent label and any
     * other value with a fallback label.
     */
    private int type;

    private String address;

    private int area;

    private int rooms;

    private int floor;

    /**
     * Stored as a double; the adapter prints it with locale digit grouping.
     */
    private double price;

    private String description;

    /**
     * Stays null when the parsed JSON has no path value.
     */
    private String imagePath;

    public String getAddress() {
        return address;
    }


    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Nothing is stored, because the class has no year field.
     */
    public void setYear(int year) {
        //do nothing
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setRooms(int rooms) {
        this.rooms = rooms;
    }

    public void setModifiedAt(long modifiedAt) {
        //do nothing
    }

    public void setOwnerName(String ownerName) {
        //do nothing
    }

    public String getDescription() {
        return description;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setExpiresAt(long expiresAt) {
        //do nothing
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getRooms() {
        return rooms;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setSoldAt(long soldAt) {
        //do nothing
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContactEmail(String contactEmail) {
        //do nothing
    }

    public int getFloor() {
        return floor;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public double getPrice() {
        return price;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getArea() {
        return area;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    /**
     * userId, lat, lng, estateType, city and neighborhood have setters but no getter in this
     * class.
     */
    private long userId;

    private long lat;

    private long lng;

    private int estateType;

    private String rentType;

    private int negotiable;

    private String city;

    private String neighborhood;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLat(long lat) {
        this.lat = lat;
    }

    public void setLng(long lng) {
        this.lng = lng;
    }

    public void setEstateType(int estateType) {
        this.estateType = estateType;
    }

    public void setRentType(String rentType) {
        this.rentType = rentType;
    }

    public String getRentType() {
        return rentType;
    }

    public void setNegotiable(int negotiable) {
        this.negotiable = negotiable;
    }

    public int getNegotiable() {
        return negotiable;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    /**
     * getCreatedAt returns this raw text; the adapter passes it through ApiUtils.formatDate before
     * showing it.
     */
    private String createdAt;


}
