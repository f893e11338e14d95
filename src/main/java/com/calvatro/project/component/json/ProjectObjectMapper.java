/*
 * A Jackson ObjectMapper preset with ProjectDateFormat that skips unknown JSON properties. It adds
 * array setters that enable or disable serialization and deserialization features in bulk, which
 * suits configuration by property injection.
 */
package com.calvatro.project.component.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class ProjectObjectMapper extends ObjectMapper {

	private static final long serialVersionUID = 1L;

	public ProjectObjectMapper() {
		super.setDateFormat(new ProjectDateFormat());
		// Input fields with no matching property are ignored instead of failing the read.
		super.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	/**
	 * Applies each listed feature in order; a null array throws NullPointerException.
	 */
	public void setWithSerializationFeatures(SerializationFeature[] features) {
		for (SerializationFeature feature : features) {
			super.enable(feature);
		}
	}

	public void setWithoutSerializationFeatures(SerializationFeature[] features) {
		for (SerializationFeature feature : features) {
			super.disable(feature);
		}
	}

	public void setWithDeserializationFeatures(DeserializationFeature[] features) {
		for (DeserializationFeature feature : features) {
			super.enable(feature);
		}
	}

	public void setWithoutDeserializationFeatures(DeserializationFeature[] features) {
		for (DeserializationFeature feature : features) {
			super.disable(feature);
		}
	}
}
