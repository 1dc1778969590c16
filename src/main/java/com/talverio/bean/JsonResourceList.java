/*
 * Turns a JSON response into a typed tree with Gson: parse builds a JsonResourceList whose ret_map
 * holds a ResourceList, which in turn holds ResourceItem entries and a BeanPaging. Gson fills
 * fields by name, including fields inherited from BaseRet, so the JSON keys must match field names
 * such as ret_map, not the accessor names. Each ResourceItem also carries progress, selected and
 * downloadId, which start at -1, false and -1 and can be changed later through setters.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonResourceList extends BaseRet{
    /**
     * The JSON key must be ret_map; Gson reads and writes this field directly, so the differently
     * named getter and setter play no part in parsing.
     */
    private ResourceList ret_map;


    /**
     * Returns null when Gson throws on malformed input, after printing the stack trace, and also
     * when jsonString is null, so callers must check the result before calling getResourceList.
     */
    public static JsonResourceList parse(String jsonString){
        JsonResourceList ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonResourceList.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setResourceList(ResourceList ret_map) {
        this.ret_map = ret_map;
    }
    public ResourceList getResourceList() {
        return this.ret_map;
    }

    /**
     * Inner class, so building one by hand needs an enclosing JsonResourceList instance; items and
     * paging stay null when their keys are absent.
     */
    public class ResourceList{
        private List<ResourceItem> items;
        private BeanPaging paging;
        public void setItems(List<ResourceItem> items) {
            this.items = items;
        }
        public List<ResourceItem> getItems() {
            return this.items;
        }
        public void setPaging(BeanPaging param) {
            this.paging = param;
        }
        public BeanPaging getPaging() {
            return this.paging;
        }
    }

    /**
     * Static nested, so Gson can use its implicit no-argument constructor, which keeps the -1
     * initializers below for keys missing from the JSON.
     */
    public static class ResourceItem {
        private int id;
        private String name;
        private String size;
        private int hot;

        private String star;
        private String uri;
        private String extend;
        /**
         * -1 remains when neither the JSON nor setProgress supplies a value, which lets callers
         * tell an unset progress from a real 0.
         */
        private int progress = -1;
        private boolean selected;
        /**
         * Starts at -1 like progress, so -1 means no id has been stored by the JSON or by
         * setDownloadId.
         */
        private long downloadId = -1;
        public void setId(int id) {
            this.id = id;
        }
        public int getId() {
            return this.id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return this.name;
        }
        public void setSize(String size) {
            this.size = size;
        }
        public String getSize() {
            return this.size;
        }
        public void setHot(int hot) {
            this.hot = hot;
        }
        public int getHot() {
            return this.hot;
        }

        public void setStar(String star) {
            this.star = star;
        }
        public String getStar() {
            return this.star;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
        public String getUri() {
            return this.uri;
        }

        public void setExtend(String extend) {
            this.extend = extend;
        }
        public String getExtend() {
            return this.extend;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
        public int getProgress() {
            return this.progress;
        }
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        public boolean getSelected() {
            return this.selected;
        }
        public void setDownloadId(long downloadId) {
            this.downloadId = downloadId;
        }

        public long getDownloadId() {
            return this.downloadId;
        }

    }
}
