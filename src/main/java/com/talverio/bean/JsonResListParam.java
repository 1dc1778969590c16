package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Gson also fills the inherited JsonResTypeParam fields, so parse here yields units, res_type and
 * every parent field in one pass.
 */
public class JsonResListParam extends JsonResTypeParam{

	private List<Integer> units;
	private String res_type;


	/**
	 * Returns null on malformed or null input, like the parent's parse.
	 */
	public static JsonResListParam parse(String str)
	{
		JsonResListParam item = null;
		try {
			item = new Gson().fromJson(str, JsonResListParam.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @param units the units to set
	 */
	public void setUnits(List<Integer> units) {
		this.units = units;
	}

	/**
	 * @return the units
	 */
	public List<Integer> getUnits() {
		return units;
	}

	/**
	 * @param res_type the res_type to set
	 */
	public void setRes_type(String res_type) {
		this.res_type = res_type;
	}

	/**
	 * @return the res_type
	 */
	public String getRes_type() {
		return res_type;
	}

}
