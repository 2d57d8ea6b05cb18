/*
 * Holds the product lists the app shares (offer wall, favourites and the user's products) and
 * loads them from the API on AsyncTasks. Each load writes the raw response to a private file. On
 * completion the context notifies every registered ProductsLoadedObserver through the matching
 * callback, and an observer that returns false is dropped from the list. The user's products are
 * parsed and stored here before observers are told, while offer-wall and favourites responses stay
 * in their files for observers to read. Adding or removing a favourite changes the local list at
 * once before the API call runs in the background; abuse reports only make the call.
 */
package at.evterel.baudeal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import at.evterel.baudeal.api.ApiAdapter;
import at.evterel.baudeal.models.Product;
import at.evterel.baudeal.parser.JsonProductParser;
import at.evterel.baudeal.util.AsyncTaskManager;
import at.evterel.baudeal.util.DebugLog;
import at.evterel.baudeal.util.UniversalCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProductContext implements ProductContextI {
    private Activity context;
    private List<Product> offerWallProducts;
    private List<Product> usersProducts;
    private List<Product> favoriteProducts;
    /**
     * Searched by id in isProductLoaded. An entry found there replaces the same-id entry in any
     * list passed to syncWithAlreadyLoadedProducts.
     */
    private List<Product> loadedProducts;
    /**
     * Notified in registration order. addObserver keeps null and duplicates out.
     */
    private List<ProductsLoadedObserver> observers;
    /**
     * -1 means no image index is recorded; invalidateOfferWall resets it to this.
     */
    private int lastOfferWallImage = -1;
    /**
     * Set in LoadOfferWall's background step and cleared in offerWallLoaded. An offer-wall task
     * started in between returns false without calling the API.
     */
    private boolean isLoadingOfferWall = false;

    public ProductContext(Activity context) {
        this.context = context;
        this.observers = new ArrayList<>();
        this.loadedProducts = new ArrayList<>();
        this.offerWallProducts = new ArrayList<>();
        this.usersProducts = new ArrayList<>();
        this.favoriteProducts = new ArrayList<>();
    }

    @Override
    public void loadData() {
    }

    @Override
    public void invalidateOfferWall() {
        DebugLog.log("cat", "invalidate offer wall ProductContext");
        // Resets the image index and the list together, so navigation and image loading both start
        // from scratch on the next load.
        this.lastOfferWallImage = -1;
        this.offerWallProducts.clear();
    }

    @Override
    public Product getNextOfferWallProduct(Product p) {
        int id = p.getId();
        for (int i = 0; i < this.offerWallProducts.size(); i++) {
            if (this.offerWallProducts.get(i).getId() == id) {
                if (i == this.offerWallProducts.size() - 1) {
                    p = this.offerWallProducts.get(0);
                    break;
                }
                p = this.offerWallProducts.get(i + 1);
                break;
            }
        }
        return p;
    }

    @Override
    public Product getPrevOfferWallProduct(Product p) {
        int id = p.getId();
        for (int i = 0; i < this.offerWallProducts.size(); i++) {
            if (this.offerWallProducts.get(i).getId() == id) {
                if (i == 0) {
                    p = this.offerWallProducts.get(this.offerWallProducts.size() - 1);
                    break;
                }
                p = this.offerWallProducts.get(i - 1);
                break;
            }
        }
        return p;
    }

    @Override
    public List<Product> getOfferWallProducts() {
        return this.offerWallProducts;
    }

    @Override
    public void setOfferWallProducts(List<Product> products) {
        DebugLog.log("load", "setofferwall: " + products.size());
        if (this.offerWallProducts == null) {
            this.offerWallProducts = products;
        } else {
            this.offerWallProducts.addAll(products);
        }
    }

    @Override
    public List<Product> getFavoriteProducts() {
        return this.favoriteProducts;
    }

    @Override
    public void setFavoriteProducts(List<Product> products) {
        // Replaces the list reference outright, so the caller's list becomes the one that
        // addToFavorites, removeFromFavorites and isFavorite work on.
        this.favoriteProducts = products;
    }

    @Override
    public void addToFavorites(Product p, UniversalCallback uc) {
        // The local list changes immediately. uc is passed on to ApiAdapter, and the task itself
        // only logs the returned flag.
        this.favoriteProducts.add(p);
        new AddToFav(p.getId(), uc).execute();
    }

    @Override
    public void removeFromFavorites(Product p, UniversalCallback uc) {
        // List.remove matches by equals, unlike the id comparisons used elsewhere in this class.
        this.favoriteProducts.remove(p);
        new RemoveFromFav(p.getId(), uc).execute();
    }

    @Override
    public List<Product> getUsersProducts() {
        return this.usersProducts;
    }

    @Override
    public void setMyProducts(List<Product> products) {
        // Entries already in loadedProducts replace their same-id copies before the list is
        // stored.
        this.usersProducts = syncWithAlreadyLoadedProducts(products);
    }

    @Override
    public void reportAbuse(Product p, UniversalCallback uc) {
        new ReportAbuse(p.getId(), uc).execute();
    }

    @Override
    public List<Product> syncWithAlreadyLoadedProducts(List<Product> favs) {
        for (int i = 0; i < favs.size(); i++) {
            Product p = favs.get(i);
            Product loaded = isProductLoaded(p);
            if (loaded != null) {
                favs.set(i, loaded);
            } else {
                DebugLog.log("trans", "load image");
            }
        }
        return favs;
    }

    @Override
    public Product isProductLoaded(Product p) {
        Product loaded = null;
        if (this.loadedProducts.size() >= 1) {
            Iterator<Product> it = this.loadedProducts.iterator();
            while (it.hasNext()) {
                Product tmp = it.next();
                if (tmp.getId() == p.getId()) {
                    loaded = tmp;
                    break;
                }
            }
        }
        return loaded;
    }

    private void offerWallLoaded(boolean loaded) {
        DebugLog.log("cat", "offerwallloaded pxt");
        List<Integer> removeList = new ArrayList<>();
        // The flag is cleared whether or not the load succeeded, before any observer is told the
        // result.
        this.isLoadingOfferWall = false;
        // Indices of observers that return false are collected first, because removing inside this
        // loop would shift later entries past the counter.
        for (int i = 0; i < this.observers.size(); i++) {
            if (!this.observers.get(i).offerWallProductsLoaded(loaded)) {
                removeList.add(i);
            }
        }
        // Removing from the highest index down keeps the remaining indices valid. For indices 1
        // and 3, removing 1 first would move the observer at 3 down to 2. intValue selects
        // List.remove(int) rather than remove(Object).
        Collections.reverse(removeList);
        for (Integer index : removeList) {
            this.observers.remove(index.intValue());
        }
    }

    @Override
    public void loadOfferWallProducts(int category, double longitude, double latitude) {
        DebugLog.log("trans", "load offer wall pcxt");
        new LoadOfferWall(category, longitude, latitude).execute();
    }

    /**
     * Same notify-and-prune steps as offerWallLoaded, with no parsing. Observers read fav.json
     * themselves.
     */
    private void favoritesLoaded() {
        List<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < this.observers.size(); i++) {
            if (!this.observers.get(i).favoriteProductsLoaded()) {
                removeList.add(i);
            }
        }
        Collections.reverse(removeList);
        for (Integer index : removeList) {
            this.observers.remove(index.intValue());
        }
    }

    @Override
    public void loadFavoriteProducts() {
        new LoadFavorites().execute();
    }

    /**
     * Runs after setMyProducts has stored the parsed list, so observers can read it through
     * getUsersProducts.
     */
    private void usersProductsLoaded() {
        DebugLog.log("crash", "user products loaded!");
        List<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < this.observers.size(); i++) {
            if (!this.observers.get(i).usersProductsLoaded()) {
                removeList.add(i);
            }
        }
        Collections.reverse(removeList);
        for (Integer index : removeList) {
            this.observers.remove(index.intValue());
        }
    }

    @Override
    public void loadUsersProducts() {
        new LoadUsersProducts().execute();
    }

    @Override
    public void addObserver(ProductsLoadedObserver o) {
        // A repeat is judged with contains, so by the observer's equals.
        if (o != null && !this.observers.contains(o)) {
            this.observers.add(o);
        }
    }

    @Override
    public int getOfferWallLastLoadedImage() {
        return this.lastOfferWallImage;
    }

    @Override
    public void setOfferWallLastLoadedImage(int idx) {
        this.lastOfferWallImage = idx;
    }

    @Override
    public boolean isFavorite(Product p, IsFavListenerI favListener) {
        if (this.favoriteProducts.size() > 0) {
            boolean found = false;
            // The scan keeps going after a match; found stays true once set.
            for (Product fav : this.favoriteProducts) {
                if (fav.getId() == p.getId()) {
                    found = true;
                }
            }
            favListener.informIfFav(found);
            return found;
        }
        addObserver(new ProductsLoadedObserverIsFavImpl(p, favListener));
        loadFavoriteProducts();
        return false;
    }

    /**
     * Fetches offer-wall products for a category and position and stores the raw response in
     * app_data.xml. Observers receive only the success flag.
     */
    private class LoadOfferWall extends AsyncTask<Integer, Void, Boolean> {
        private int category;
        private ProgressDialog prog = null;
        private double latitude;
        private double longitude;

        public LoadOfferWall(int category, double longitude, double latitude) {
            this.category = category;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        public void onPreExecute() {
            AsyncTaskManager.getInstance().addTaks(this);
        }

        @Override
        public Boolean doInBackground(Integer... params) {
            try {
                // The dialog is posted to the UI thread from the background step, so it appears
                // even when this task then finds a load already running. A failure to show it is
                // swallowed and prog stays null.
                ProductContext.this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadOfferWall.this.prog = ProgressDialog.show(ProductContext.this.context, "", ProductContext.this.context.getResources().getString(R.string.loading_dialog));
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A task started while another is loading returns false here, and its onPostExecute
            // still runs offerWallLoaded with false.
            if (ProductContext.this.isLoadingOfferWall) {
                DebugLog.log("trans", "offer wall is loading at the moment");
                return false;
            }
            ProductContext.this.isLoadingOfferWall = true;
            try {
                String response = ApiAdapter.getProductsByCatAndPos(this.category, this.longitude, this.latitude);
                // A reply of error, ignoring surrounding whitespace, counts as failure.
                if (response.trim().equals("error")) {
                    return false;
                }
                // MODE_PRIVATE overwrites the file on each load, and closing in finally releases
                // it even if the write throws.
                FileOutputStream fos = ProductContext.this.context.openFileOutput("app_data.xml", Context.MODE_PRIVATE);
                try {
                    fos.write(response.getBytes());
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Observers are told before the dialog is dismissed. Dismissal is posted only when
            // prog was set.
            ProductContext.this.offerWallLoaded(result);
            if (this.prog != null) {
                try {
                    ProductContext.this.context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadOfferWall.this.prog.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the add request with the product id. onPostExecute drops this task's reference to uc
     * and logs the result.
     */
    public class AddToFav extends AsyncTask<Void, Void, Boolean> {
        private int id = -1;
        private UniversalCallback uc;

        public AddToFav(int id, UniversalCallback uc) {
            this.id = id;
            this.uc = uc;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return ApiAdapter.addToFavorites(this.id, this.uc);
        }

        @Override
        public void onPostExecute(Boolean v) {
            this.uc = null;
            DebugLog.log("trans", "added to favs: " + v);
        }
    }

    /**
     * Same steps as AddToFav, for the removal request.
     */
    public class RemoveFromFav extends AsyncTask<Void, Void, Boolean> {
        private int id = -1;
        private UniversalCallback uc;

        public RemoveFromFav(int id, UniversalCallback uc) {
            this.id = id;
            this.uc = uc;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return ApiAdapter.removeFromFavorites(this.id, this.uc);
        }

        @Override
        public void onPostExecute(Boolean v) {
            this.uc = null;
            DebugLog.log("trans", "removed from favs: " + v);
        }
    }

    /**
     * Same steps again, for the abuse report; no local list changes.
     */
    public class ReportAbuse extends AsyncTask<Void, Void, Boolean> {
        private int id = -1;
        private UniversalCallback uc;

        public ReportAbuse(int id, UniversalCallback uc) {
            this.id = id;
            this.uc = uc;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return ApiAdapter.reportAbuse(this.id, this.uc);
        }

        @Override
        public void onPostExecute(Boolean v) {
            this.uc = null;
            DebugLog.log("trans", "abuse reportet: " + v);
        }
    }

    /**
     * Writes the favourites response to fav.json and notifies observers only on success. After a
     * failed load nobody hears, so a deferred isFavorite observer stays registered until a later
     * load succeeds.
     */
    private class LoadFavorites extends AsyncTask<Integer, Void, Boolean> {
        @Override
        public void onPreExecute() {
            AsyncTaskManager.getInstance().addTaks(this);
        }

        @Override
        public Boolean doInBackground(Integer... params) {
            try {
                String response = ApiAdapter.getFavorites();
                FileOutputStream fos = ProductContext.this.context.openFileOutput("fav.json", Context.MODE_PRIVATE);
                fos.write(response.getBytes());
                fos.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean v) {
            if (v) {
                ProductContext.this.favoritesLoaded();
            }
        }
    }

    /**
     * Unlike the other loads, it parses its own file on the UI thread in onPostExecute. It stores
     * the result with setMyProducts and only then notifies observers.
     */
    private class LoadUsersProducts extends AsyncTask<Integer, Void, Boolean> {
        @Override
        public void onPreExecute() {
            AsyncTaskManager.getInstance().addTaks(this);
        }

        @Override
        public Boolean doInBackground(Integer... params) {
            try {
                String response = ApiAdapter.getMyOffers();
                FileOutputStream fos = ProductContext.this.context.openFileOutput("myoffers.json", Context.MODE_PRIVATE);
                fos.write(response.getBytes());
                fos.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean v) {
            if (v) {
                JsonProductParser productParser = new JsonProductParser();
                try {
                    productParser.parse(ProductContext.this.context.openFileInput("myoffers.json"));
                } catch (Exception e) {
                    // A parse failure returns silently: the stored list keeps its previous
                    // contents and no observer hears of this load.
                    return;
                }
                List<Product> products = productParser.getList();
                ProductContext.this.setMyProducts(products);
                ProductContext.this.usersProductsLoaded();
            }
        }
    }

    /**
     * Completes a deferred isFavorite call. Once fav.json is loaded, it stores the favourites and
     * asks isFavorite again, which now informs the listener, or tells it false when there are none.
     */
    public class ProductsLoadedObserverIsFavImpl implements ProductsLoadedObserver {
        private IsFavListenerI listener;
        private Product p;

        public ProductsLoadedObserverIsFavImpl(Product p, IsFavListenerI listener) {
            this.p = p;
            this.listener = listener;
        }

        @Override
        public boolean offerWallProductsLoaded(boolean success) {
            return true;
        }

        @Override
        public boolean favoriteProductsLoaded() {
            JsonProductParser productParser = new JsonProductParser();
            try {
                productParser.parse(ProductContext.this.context.openFileInput("fav.json"));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            List<Product> favList = productParser.getList();
            favList = ProductContext.this.syncWithAlreadyLoadedProducts(favList);
            ProductContext.this.setFavoriteProducts(favList);
            // With no favourites on the server, isFavorite would defer again; the answer is known.
            if (favList.isEmpty()) {
                this.listener.informIfFav(false);
            } else {
                ProductContext.this.isFavorite(this.p, this.listener);
            }
            // Its deferred call is answered, so it unregisters.
            return false;
        }

        @Override
        public boolean usersProductsLoaded() {
            return true;
        }
    }
}
