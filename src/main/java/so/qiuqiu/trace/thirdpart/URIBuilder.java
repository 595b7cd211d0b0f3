package so.qiuqiu.trace.thirdpart;

import java.net.URISyntaxException;

/**
 * The URI builder of Apache HttpClient, under the name the tracks use.
 */
public class URIBuilder extends org.apache.http.client.utils.URIBuilder {

	public URIBuilder(String string) throws URISyntaxException {
		super(string);
	}
}
