package no.qualaza.android.HentMeg.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTag
{
    String id;
    String name;		// "H1283"
    String label;		// "Parkeringsplass invalide"
    LatLng pos;			// "59.921540 10.741620"
    String markId;

	public MapTag(String id, String label, String name, LatLng pos)
	{
		super();
		this.id = id;
		this.label = label;
		this.name = name;
		this.pos = pos;
	}

	/**
	 * Converts geoJSON to a list of MapTag objects.
	 *
	 *   { "type": "FeatureCollection", "name": "DefaultMapDataName",
	 *   "crs": {"type": "name", "properties": {"name": "urn:ogc:def:crs:OGC:1.3:CRS84"}},
	 *   "features": [
	 *   	{ "type": "Feature", "geometry": {"type": "Point", "coordinates": [10.7411603407, 59.9198249653] }, "properties": {"Id": "H4678", "Name": "H4678",
	 *   		"Label": ""}}
	 *   ]}
	 *
	 * Maybe we could use GeoJsonLayer for this? But it is experimental and it would also require a map!
	 *
	 *
	 * @param jsonString geoJSON feature collection
	 * @return the tags found in the collection
	 * @throws JSONException if the JSON is malformed or lacks required fields
	 */
	public static List<MapTag> fromGeoJson(String jsonString) throws JSONException
	{
		// Features are returned in array order; an empty "features" array yields an empty list.
		List<MapTag> list = new ArrayList<MapTag>();
		JSONObject	json = new JSONObject(jsonString);
		JSONArray	features = json.getJSONArray("features");
		for (int i=0; i<features.length(); i++) {
			JSONObject feature = features.getJSONObject(i);
			// Determine location
			JSONObject	geom = feature.getJSONObject("geometry");
			JSONArray	coords = geom.getJSONArray("coordinates");
			// GeoJSON orders coordinates longitude first, so index 0 is lon and index 1 is lat,
			// the reverse of LatLng's argument order.
			double		lon = coords.getDouble(0);
			double		lat = coords.getDouble(1);
			LatLng		pos = new LatLng(lat, lon);
			// Fields for ... well included in this class!
			JSONObject 	props = feature.getJSONObject("properties");
			String		id = props.getString("Id");
			String		name = props.getString("Name");
			// Label is optional and becomes "" when absent, while missing Id or Name throws
			// JSONException.
			String		label = props.optString("Label");
			// MapTag
			MapTag		mapTag = new MapTag(id, label, name, pos);
			list.add(mapTag);
		}
		return list;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName()
	{
		// FIXME: Formalize this including serialized form
		StringBuilder sb = new StringBuilder(name);
		// The label is put before the name with no separator, so label "P" and name "H1283" give
		// "PH1283"; an empty label leaves just the name.
		sb.insert(0, label);
		return sb.toString();
	}

	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the pos
	 */
	public LatLng getPos()
	{
		return pos;
	}

	/**
	 * @return the markId
	 */
	public String getMarkId()
	{
		return markId;
	}

	/**
	 * @param markId the markId to set
	 */
	public void setMarkId(String markId)
	{
		this.markId = markId;
	}

	/**
	 * @return this tag as a geoJSON feature
	 */
	public String getJsonString()
	{
		// { "type": "Feature", "geometry": {"type": "Point", "coordinates": [10.7411603407, 59.9198249653] }, "properties": {"Id": "H4678", "Name": "Test",
		//  "Label": ""}}
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"Feature\",\"geometry\": {\"type\":\"Point\",");
		sb.append("\"coordinates\":[");
		// Longitude is written before latitude so that fromGeoJson reads the position back
		// unchanged.
		sb.append(pos.longitude);
		sb.append(",");
		sb.append(pos.latitude);
		sb.append("]}");
		sb.append(" , ");
		sb.append("\"properties\": {");
		// Values are appended without JSON escaping, so a quote or backslash in id, name or label
		// breaks the output.
		sb.append("\"Id\":\"");
		sb.append(id);
		sb.append("\"");
		sb.append(" , ");
		sb.append("\"Name\":\"");
		sb.append(name);
		sb.append("\"");
		// An empty label is left out entirely; fromGeoJson reads a missing Label as "", so it
		// still round-trips.
		if (!StringUtil.isNullOrEmpty(label)) {
			sb.append(" , ");
			sb.append("\"Label\":\"");
			sb.append(label);
			sb.append("\"");
		}
		sb.append("}");
		sb.append("}");
		return sb.toString();
	}

	// FIXME: Identified by id only, right?
	@Override
	public boolean equals(Object o)
	{
		// Equality uses only id, so tags with the same id but different positions are equal; a
		// null id here throws NullPointerException.
		return o instanceof MapTag && getId().equals(((MapTag) o).getId());
	}

	@Override
	public int hashCode()
	{
		// Hashes only id, matching equals; a null id hashes to 295.
		return (id != null ? getId().hashCode() : 0) + 295;
	}


}
