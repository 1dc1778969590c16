/*
 * Fixed once built: all six fields are set in the constructor and only read afterwards. equals and
 * hashCode look at id and url alone, so name, size, path and extend may differ between equal
 * items.
 */
package com.talverio.bean;

/**
 * A resource-library file picked for a task, handed between the screens as JSON. Two items are
 * the same resource when their id and url match.
 */
public class ResTransferItem {
	private String url;
	private String name;
	private String size;
	private String path;
	private int id;
	private String extend;

	public ResTransferItem(String url, String name, String size, String path, int id, String extend) {
		this.url = url;
		this.name = name;
		this.size = size;
		this.path = path;
		this.id = id;
		this.extend = extend;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	/**
	 * The local file the resource is downloaded to.
	 */
	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}

	public String getExtend() {
		return extend;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResTransferItem)) {
			return false;
		}
		ResTransferItem other = (ResTransferItem) o;
		// The url comparison handles null, so two items that both lack a url still match when
		// their ids do.
		return id == other.id && (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with 0 for a null url, so equal items hash alike.
		// For example, id 2 with no url gives 62.
		return 31 * id + (url == null ? 0 : url.hashCode());
	}
}
