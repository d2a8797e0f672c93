/*
 * Instrumentation tests that check Request against live network replies and check the query-string
 * helpers. The two network tests attach a listener, send, block until the listener reports
 * COMPLETED, and then read the status code and reply bytes. The other tests feed fixed inputs to
 * Util.sortParams and Request.constructParamString and compare the strings they return. setUp
 * gives the shared Session the activity's application context before each test runs.
 */
package test.com.obvefen.unit;

import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;

import junit.framework.Assert;

import org.json.JSONArray;

/**
 * Runs against MockBaseActivity so that getActivity() can supply the application context handed to
 * the session.
 */
public class RequestTest extends ActivityInstrumentationTestCase2<MockBaseActivity> {


  public RequestTest() {
    super(MockBaseActivity.class);
  }

  @Override
  public void setUp() {
    // Runs before each test and sets the context on the process-wide object returned by
    // Session.getSession(), not on a per-test object.
    Session.getSession().setApplicationContext(getActivity().getApplicationContext());
  }

  public void testContentRequest() {
    // Uses the Request.Type.CONTENT form of the constructor, unlike the URL-and-method form used
    // in testJSONRequest.
    Request req = new Request(Request.Type.CONTENT, "http://placekitten.com/200/300");
    // no-cache asks for a fresh reply, so the byte checks below cover a real download.
    req.addRequestHeader(Request.Header.CACHE_CONTROL.getKey(), "no-cache");
    TestRequestListener listener = new TestRequestListener();
    // The listener is set before send() so it is in place from the request's first state change.
    req.setListener(listener);
    req.send();
    // This blocks until the listener sees COMPLETED; the status and reply are read only after
    // that.
    listener.waitAndAssert(Request.State.COMPLETED);

    Assert.assertEquals(200, req.getStatusCode());

    byte[] bytes = req.getReply().getByteArray();

    Assert.assertNotNull(bytes);
    // Only a non-empty body is required; the bytes themselves are not inspected.
    Assert.assertTrue(bytes.length > 0);
  }

  public void testJSONRequest() {
    Request req = new Request("http://api.vendor.example/apps/YOUR_APP_ID/achievements.json", "GET");
    req.addRequestHeader(Request.Header.CACHE_CONTROL.getKey(), "no-cache");
    TestRequestListener listener = new TestRequestListener();
    req.setListener(listener);
    req.send();
    listener.waitAndAssert(Request.State.COMPLETED);

    // Same flow as testContentRequest but through the URL-and-method constructor with GET; the
    // test checks only the status and a non-empty body, not the parsed JSON.
    Assert.assertEquals(200, req.getStatusCode());
    byte[] jsonBytes = req.getReply().getByteArray();
    Assert.assertNotNull(jsonBytes);
    Assert.assertTrue(jsonBytes.length > 0);
  }

  public void testShouldSortParams() throws Exception {
    // Each row pairs an input with its expected sorted output, for example "b=2&b=1&a=1" splits
    // into b=2, b=1 and a=1 and sorts to a=1&b=1&b=2.
    String[][] tests = {
        {
            "b=1&a=1","a=1&b=1"
        },
        {
            "b=2&b=1","b=1&b=2"
        },
        {
            "b=2&&b=1","&b=1&b=2"
        },
        {
            "b=2&b=1&a=1","a=1&b=1&b=2"
        },
        {
            "b=2&b=","b=&b=2"
        },
        {
            "b=2&b","b&b=2"
        },
        {
            "device%5Bbrand%5D=google&device%5Bplatform%5D=android&device%5BnetworkOperator%5D=&device%5BpackageName%5D=com.obvefen&device%5BsdkVersion%5D=1.0.3&device%5Bscreen%5D=480x762&device%5Borientation%5D=portrait&device%5Bmodel%5D=Nexus+One&device%5Bmanufacturer%5D=HTC&device%5Bwidth%5D=480&device%5BisoCountryCode%5D=USA&device%5Bdensity%5D=0.0&device%5BbuildId%5D=FRG83D&device%5Bversion%5D=eng.builder.20101215.193600&device%5BsoftwareVersion%5D=8&device%5Bheight%5D=762&device%5BcarrierName%5D=",
            "device%5Bbrand%5D=google&device%5BbuildId%5D=FRG83D&device%5BcarrierName%5D=&device%5Bdensity%5D=0.0&device%5Bheight%5D=762&device%5BisoCountryCode%5D=USA&device%5Bmanufacturer%5D=HTC&device%5Bmodel%5D=Nexus+One&device%5BnetworkOperator%5D=&device%5Borientation%5D=portrait&device%5BpackageName%5D=com.obvefen&device%5Bplatform%5D=android&device%5Bscreen%5D=480x762&device%5BsdkVersion%5D=1.0.3&device%5BsoftwareVersion%5D=8&device%5Bversion%5D=eng.builder.20101215.193600&device%5Bwidth%5D=480"
        }
    };

    for(int i=0; i< tests.length; i++) {
      // sortParams orders the &-separated pairs as strings: equal keys sort by value, the empty
      // segment from && sorts first, and percent-encoded brackets are compared in their encoded
      // form.
      Assert.assertEquals(Util.sortParams(tests[i][0]), tests[i][1]);
    }
  }

  public void testShouldBuildNestedQueryFromJSONObject() throws Exception {
    // create() with no argument starts an empty object, while create(String) in the table-driven
    // test parses JSON text.
    JSONObject params = JSONObject.create();
    params.put("device[conn]", "wifi");
    params.put("device[version]", "1");
    params.put("z", "4444");

    // A bracketed key stored as one flat key comes out percent-encoded; sorting the result keeps
    // the check independent of the JSONObject's key order.
    Assert.assertEquals(Util.sortParams(Request.constructParamString(params)), "device%5Bconn%5D=wifi&device%5Bversion%5D=1&z=4444");
  }

  public void testShouldBuildNestedQueryFromJSONObjectWithCleanKeyNames() throws Exception {
    JSONObject device = JSONObject.create();
    device.put("conn", "wifi");
    device.put("version", "1");

    JSONObject params = JSONObject.create();
    // Nesting a JSONObject under "device" produces bracketed keys that stay unencoded, in contrast
    // to the flat bracketed keys of the previous test, which come out percent-encoded.
    params.put("device", device);
    params.put("z", "4444");

    Assert.assertEquals(Util.sortParams(Request.constructParamString(params)), "device[conn]=wifi&device[version]=1&z=4444");
  }

  public void testShouldBuildNestedQueryFromJSONObjectWithArray() throws Exception {
    JSONArray values = new JSONArray();
    values.put("1");
    values.put("2");

    JSONObject params = JSONObject.create();
    params.put("values", values);
    params.put("z", "4444");

    // Each array element repeats the key with [] appended.
    Assert.assertEquals(Util.sortParams(Request.constructParamString(params)), "values[]=1&values[]=2&z=4444");
  }

  public void testShouldBuildNestedQueryFromJSONObject() throws Exception {
    // Nested objects add one [key] per level and arrays add [], so {"foo":{"a":["bar","bar2"]}}
    // gives foo[a][]=bar&foo[a][]=bar2. The results are compared without sortParams, so each
    // expected string also fixes the order in which keys come out, as in the last row with _method
    // before birth_year.
    String[][] tests = {
        {
            "{\"foo\":\"bar\"}","foo=bar"
        },
        {
            "{\"foo\":{\"bar\":1}}","foo[bar]=1"
        },
        {
            "{\"foo\":{\"bar\":0.3}}","foo[bar]=0.3"
        },
        {
            "{\"foo\":{\"bar\":null}}","foo[bar]="
        },
        {
            "{\"foo\":{\"bar\":\"\"}}","foo[bar]="
        },
        {
            "{\"foo\":[\"bar\", \"bar2\"]}","foo[]=bar&foo[]=bar2"
        },
        {
            "{\"foo\":{\"a\":[\"bar\", \"bar2\"]}}","foo[a][]=bar&foo[a][]=bar2"
        },
        {
            "{\"foo\":{\"a\":[true, false]}}","foo[a][]=true&foo[a][]=false"
        },
        {
            "{\"ad\":{\"events\":[{\"name\":\"text sent\", \"z\":9999}, {\"name\":\"profile\", \"z\":8888}]}}",
            "ad[events][][name]=text+sent&ad[events][][z]=9999&ad[events][][name]=profile&ad[events][][z]=8888"
        },
        {
            "{\"birth_year\":\"\",\"_method\":\"put\"}", "_method=put&birth_year="
        }
    };

    for(int i=0; i< tests.length; i++) {
      JSONObject obj = JSONObject.create(tests[i][0]);
      // The input JSON is used as the failure message; null and empty values both give nothing
      // after =, and spaces come out as +.
      Assert.assertEquals(tests[i][0], tests[i][1], Request.constructParamString(obj));
    }
  }

}
