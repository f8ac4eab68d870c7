package fr.belmerix.gind.detectiongeneratorinstance;

/**
 * Stand-in for the platform's generated JAXB object factory; the JSON stand-in needs none.
 */
public class ObjectFactory {
}
