/*
 * Registers one extra object factory with the shared JSON/JAXB context when the class loads, then
 * acts as the base application context unchanged.
 */
package fr.belmerix.gind.r.iomega;

import fr.belmerix.gind.detectiongeneratorinstance.ObjectFactory;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.r.ioda.RIODAApplicationContext;

import org.json.JSONObject;

public class RIOMEGAApplicationContext extends RIODAApplicationContext {

	static {
		try {
			// Runs once per class load; a failure becomes a RuntimeException, so loading the class
			// fails rather than leaving the context without this factory.
			JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public RIOMEGAApplicationContext(DWApplicationService applicationService) throws Exception {
		super(applicationService);
	}

	@Override
	public JSONObject toJSON() throws Exception {
		return super.toJSON();
	}

}
