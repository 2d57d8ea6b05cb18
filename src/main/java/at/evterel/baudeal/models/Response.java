/*
 * A plain value holder filled from a server answer; only msg and productId can change after
 * construction.
 */
package at.evterel.baudeal.models;

/**
 * The server's status answer: a code, its message and, for uploads, the new product's id.
 */
public class Response {

	private String code;
	private String msg;
	/**
	 * Stays -1 until setProductId is called, so -1 means no product id was set.
	 */
	private int productId = -1;

	public Response(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}
}
