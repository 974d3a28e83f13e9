/*
 * Sends two query parameters to the URL in the first argument by GET, then by POST, then by POST
 * with a JSON body, and prints each response.
 */
import com.dormevan.web.util.HttpHelper;

public class Example {

	public static void main(String[] args) {
		HttpHelper helper = new HttpHelper(HttpHelper.Method.GET);
		helper.init(args[0]);
		helper.append("name", "dormevan");
		helper.append("city", "São Paulo");
		System.out.println("GET: "+helper.doSend());
		helper.setMethod(HttpHelper.Method.POST);
		System.out.println("POST: "+helper.doSend());
		System.out.println("POST with a body: "+helper.doSendWithBody("{\"id\": 1}"));
	}
}
