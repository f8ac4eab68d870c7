package fr.belmerix.gind.marshaller;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the platform's JAXB-to-JSON marshaller: marshals any object to JSON with Jackson.
 */
public class JSONJAXBContext {
    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    private final ObjectMapper mapper = new ObjectMapper();

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    /** Jackson needs no JAXB object factory, so nothing is kept. */
    public void addOtherObjectFactory(Class<?> objectFactory) {
    }

    public String marshallAnyElement(Object element) throws Exception {
        return mapper.writeValueAsString(element);
    }
}
