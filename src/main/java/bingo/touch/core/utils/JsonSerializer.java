package bingo.touch.core.utils;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Objects to JSON text, by their getters.
 */
public class JsonSerializer {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toJSON(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
