/*
 * Pairs a Product with an ordered list of image paths, built up by repeated addImage calls.
 */
package at.evterel.baudeal.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer to upload or update, with the local paths of its images; the first is the main image.
 */
public class UploadProductWrapper {

	private Product product;
	/**
	 * Starts empty, and getImages hands out this same list, so the first addImage call decides the
	 * main image.
	 */
	private List<String> images = new ArrayList<String>();

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public List<String> getImages() {
		return images;
	}

	public void addImage(String path) {
		images.add(path);
	}
}
