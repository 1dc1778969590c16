/*
 * Pairs a page index with a URL string, set and read through plain accessors; page_index is 0
 * until setPage_index is called.
 */
package com.talverio.bean;

public class JsonSubmitDTKImage {

    private int page_index;
    private String url;

    public void setPage_index(int page_index) {
        this.page_index = page_index;
    }
    public int getPage_index() {
        return this.page_index;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return this.url;
    }

}
