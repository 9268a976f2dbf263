/*
 * Holds one test's products, criteria values, penalty definitions, descriptions and five rating
 * tiers, and computes each product's score. calculateScores weights each product's value strings
 * by the test-level Value weights, stores a pre-penalty score, then subtracts each product penalty
 * times the matching test-level Penalty weight, rounding both results to one decimal.
 * getResource(double) maps a score to a tier by comparing it against the limits stored by
 * setResource, so every tier should get a limit, in descending order, before lookups. The list
 * fields stay null until their first add or set call.
 */
package ch.aldeto.android;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;

public class Test implements Serializable {
	
	/**
	 * Product keeps its per-criterion values as numeric strings whose order must match the test's
	 * values list, because calculateScores pairs them by index.
	 */
	static class Product implements Serializable {
		private static final long serialVersionUID = -1310841273411203957L;
		private int id;
		private String brand;
		private boolean is_quality_price;
		private ArrayList<String> descriptions=null;
		private ArrayList<String> values=null;
		private ArrayList<Penalty> penalties=null;
		/**
		 * Both scores are written only by Test.calculateScores and are what comparator sorts on.
		 */
		private double score, score_without_malus;
		
		public Product(int i, String b, boolean qp) {
			setId(i);
			setBrand(b);
			setQualityPrice(qp);
		}

		double calculateScore() {
			return 3.3f;
		}
		
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getBrand() {
			return brand;
		}
		public void setBrand(String brand) {
			this.brand=brand;
		}
		public boolean isQualityPrice() {
			return is_quality_price;
		}
		public void setQualityPrice(boolean is_quality_price) {
			this.is_quality_price=is_quality_price;
		}
		String getDescription(int pos) {
			return descriptions.get(pos);
		}
		public void addDescription(String s) {
			// Lists are created on the first add, so the index getters throw NullPointerException
			// until something has been added.
			if (descriptions==null) descriptions=new ArrayList<String>();
			descriptions.add(s);
		}
		String getValue(int pos) {
			return values.get(pos);
		}
		public void addValue(String v) {
			if (values==null) values= new ArrayList<String>();
			values.add(v);
		}
		Penalty getPenalty(int pos) {
			return penalties.get(pos);
		}
		String getPenaltyValue(int pos) {
			return penalties.get(pos).value;
		}
		String getPenaltyComment(int pos) {
			return penalties.get(pos).comment;
		}
		public void addPenalty(String value, String comment) {
			Penalty p=new Penalty();
			p.value=value;
			p.comment=comment;
			addPenalty(p);
		}
		public void addPenalty(Penalty p) {
			if (penalties==null) penalties= new ArrayList<Penalty>();
			penalties.add(p);
		}
		public double getScore() {
			return score;
		}
		/**
		 * Sorts higher score first and breaks ties by higher score_without_malus; for example
		 * 5.2/5.5 against 5.2/5.0 gives -1, so the first product leads, and 0 comes back only when
		 * both pairs are equal.
		 */
		static Comparator<Product> comparator = new Comparator<Product>() {
			@Override
			public int compare(Product first, Product second) {
				int i = 0;
				if (first.score>second.score)
					i=-1;
				else if (first.score<second.score)
					i=1;
				else if (first.score_without_malus>second.score_without_malus)
					i=-1;
				else if (first.score_without_malus<second.score_without_malus)
					i=1;
				return i;
			}
		};
		/**
		 * Unlike Test.Penalty, this holds the product's penalty amount as a numeric string plus a
		 * comment.
		 */
		static class Penalty implements Serializable {
			private static final long serialVersionUID = -6333259271690185057L;
			String value, comment;
		}
	}
	
	static class Description implements Serializable {
		private static final long serialVersionUID = -8565986788056728722L;
		boolean bold;
		String label;
	}
	
	static class Value implements Serializable {
		private static final long serialVersionUID = -854652017831769682L;
		boolean bold;
		String label;
		int weight, original_weight;
	}
	
	static class Penalty implements Serializable {
		private static final long serialVersionUID = -8373734957713865492L;
		boolean bold;
		String label;
		String title;
		int weight, original_weight;
	}
	
	static class Resource implements Serializable {
		private static final long serialVersionUID = 7294733758276583145L;
		int list_pos_res_id, detail_pos_res_id, bg_res_id, bg_color;
		double limit;
		String name_fr, name_de;
	}
	
	private static final long serialVersionUID = -3044086204427103723L;
	private int id;
	private String name;
	private String date;
	private String article_id;
	private int preview_id;
	private Resource[] resources=null;
	private ArrayList<Product> products=null;
	private ArrayList<Description> descriptions=null;
	private ArrayList<Value> values=null;
	private ArrayList<Penalty> penalties = null;

	/**
	 * Builds the five tiers in the order getResource checks them; limits and names stay 0.0 and
	 * null until setResource fills them.
	 */
	Test() {
		resources = new Resource[5];
		resources[0]=new Resource();
		resources[0].list_pos_res_id=R.drawable.position_tresbon;
		resources[0].detail_pos_res_id=R.drawable.position_detail_tresbon;
		resources[0].bg_res_id=R.drawable.cell_test_tresbon;
		resources[0].bg_color=R.color.tresbon;
		resources[1]=new Resource();
		resources[1].list_pos_res_id=R.drawable.position_bon;
		resources[1].detail_pos_res_id=R.drawable.position_detail_bon;
		resources[1].bg_res_id=R.drawable.cell_test_bon;
		resources[1].bg_color=R.color.bon;
		resources[2]=new Resource();
		resources[2].list_pos_res_id=R.drawable.position_satisfaisant;
		resources[2].detail_pos_res_id=R.drawable.position_detail_satisfaisant;
		resources[2].bg_res_id=R.drawable.cell_test_satisfaisant;
		resources[2].bg_color=R.color.satisfaisant;
		resources[3]=new Resource();
		resources[3].list_pos_res_id=R.drawable.position_peu_satisfaisant;
		resources[3].detail_pos_res_id=R.drawable.position_detail_peu_satisfaisant;
		resources[3].bg_res_id=R.drawable.cell_test_peu_satisfaisant;
		resources[3].bg_color=R.color.peu_satisfaisant;
		resources[4]=new Resource();
		resources[4].list_pos_res_id=R.drawable.position_insatisfaisant;
		resources[4].detail_pos_res_id=R.drawable.position_detail_insatisfaisant;
		resources[4].bg_res_id=R.drawable.cell_test_insatisfsaisant;
		resources[4].bg_color=R.color.insatisfaisant;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getArticleId() {
		return article_id;
	}
	public void setArticleId(String article_id) {
		this.article_id = article_id;
	}
	public int getPreviewId() {
		return preview_id;
	}
	public void setPreviewId(int preview_id) {
		this.preview_id = preview_id;
	}
	ArrayList<Product> getProducts() {
		return products;
	}
	Product getProduct(int pos) {
		return products.get(pos);
	}
	void addProduct(Product p) {
		if (products==null) products= new ArrayList<Product>();
		products.add(p);
	}
	ArrayList<Description> getDescriptions() {
		return descriptions;
	}
	Description getDescription(int pos) {
		return descriptions.get(pos);
	}
	void addDescription(Description d) {
		if (descriptions==null) descriptions= new ArrayList<Description>();
		descriptions.add(d);
	}
	ArrayList<Value> getValues() {
		return values;
	}
	public void setValues(ArrayList<Value> vs) {
		values=vs;
	}
	Value getValue(int pos) {
		return values.get(pos);
	}
	void addValue(Value v) {
		if (values==null) values= new ArrayList<Value>();
		values.add(v);
	}
	ArrayList<Penalty> getPenalties() {
		return penalties;
	}
	public void setPenalties(ArrayList<Penalty> ps) {
		penalties=ps;
	}
	Penalty getPenalty(int pos) {
		return penalties.get(pos);
	}
	void addPenalty(Penalty p) {
		if (penalties==null) penalties= new ArrayList<Penalty>();
		penalties.add(p);
	}
	/**
	 * pos must be 0 to 4, since the array has exactly five entries.
	 */
	void setResource(int pos, double l, String nf, String nd) {
		resources[pos].limit = l;
		resources[pos].name_fr = nf;
		resources[pos].name_de = nd;
	}
	Resource getResource(int pos) {
		return resources[pos];
	}
	/**
	 * Example: weights 2 and 3 give total 5; values "4" and "5" give 4*2/5 + 5*3/5 = 4.6, and a
	 * penalty "1" with weight 1 leaves 3.6. Nothing is computed unless both products and values
	 * are set.
	 */
	void calculateScores() {
		if (products!=null && values!=null) {
			int total_weight=0;
			for (Value v : values)
				total_weight+=v.weight;
			boolean zero_weights=false;
			// When all weights are zero, each criterion counts as 100 out of count*100, so the
			// score is a plain average: values 4 and 5 give (400+500)/200 = 4.5.
			if (total_weight==0) {
				total_weight=values.size()*100;
				zero_weights=true;
			}
			for (Product p : products) {
				BigDecimal score=BigDecimal.ZERO;
				int i;
				// The loop runs over the product's own values, so a product with more values than
				// the test has Value entries fails with IndexOutOfBoundsException when weights are
				// used.
				for (i=0; i<p.values.size(); i++)
					score=score.add(new BigDecimal(p.getValue(i)).multiply(new BigDecimal(zero_weights?100:getValue(i).weight)).divide(new BigDecimal(total_weight), 10, RoundingMode.HALF_UP));
				// Only the stored copy is rounded here; penalties are subtracted from the
				// unrounded running score.
				p.score_without_malus=score.setScale(1, RoundingMode.HALF_UP).doubleValue();
				if (p.penalties!=null)
					for (i=0; i<p.penalties.size(); i++)
						score=score.subtract(new BigDecimal(p.getPenalty(i).value).multiply(new BigDecimal(getPenalty(i).weight)));
				p.score=score.setScale(1, RoundingMode.HALF_UP).doubleValue();
			}
		}
	}
	/**
	 * Example: with limits 5.5, 5, 4 and 3, a score of 4.2 fails the first two checks and returns
	 * resources[2]; anything below 3 returns resources[4], whose own limit is never consulted.
	 */
	public Resource getResource(double score) {
		return
				 score>=resources[0].limit?resources[0]:
				(score>=resources[1].limit?resources[1]:
				(score>=resources[2].limit?resources[2]:
				(score>=resources[3].limit?resources[3]:resources[4])));
	}
}
