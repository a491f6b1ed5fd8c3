/*
 * Binds the generic object-fetching task to categorisation results. It takes no request parameter
 * and passes the provider and callback to its parent unchanged.
 */
package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.GetObjectTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

public class GetCategorisationTask extends GetObjectTask<Categorisation, Void> {

	public GetCategorisationTask(ObjectDataProvider<Categorisation, Void> provider, ResultCallBack<Categorisation> callBack) {
		super(provider, callBack);
	}

}
