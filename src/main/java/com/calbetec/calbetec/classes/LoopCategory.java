package com.calbetec.calbetec.classes;

/**
 * A loop category tab: its name and id.
 */
public class LoopCategory {
    private String categoryName;
    private int id;

    public LoopCategory(String categoryName, int id) {
        this.categoryName = categoryName;
        this.id = id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getId() {
        return id;
    }
}
