package com.welrator.tp.comp;

/**
 * Класс для хранения данных трансформации из координат прокручиваемого окна в
 * координаты эком. Предполагается что некоторое внешнее окно содержит внутри себя 
 * меньшее окно, при этом части окна могут быть не видны и выходит за границы внешнего. 
 * Тогда на экране видна только часть окна, которая указана в трансформации. 
 * Класс перевода координат из одной в другую и обратно.
 * 
 * 
 * y'(y) = y*sy+oy;
 * 
 * y(y') = y'/sy-oy/sy 
 * 
 */

public class Transform {
	/**
	 * Tolerance for the round-trip checks in test(); the values compared are ints, so in effect
	 * this requires exact equality.
	 */
	private static final double DLT = 0.0001;
	/**
	 * Added before scaling, then the (int) cast truncates. Example: x=100, scale 2 gives
	 * (int)(2*100.4999)=200, and back gives (int)(0.5*200.4999)=100.
	 */
	private static final double RND = 0.4999;

	/**
	 * смещение текущей позиции вдоль оси X.
	 */
	protected double offsetX = 0.0;
	protected double offsetY = 0.0;

	/**
	 * масштаб вдоль оси X.
	 */
	protected double scaleX = 1.0;
	protected double scaleY = 1.0;

	// параметры для обратного преобразования
	// координат.
	protected double offsetXi = 0.0;
	protected double offsetYi = 0.0;
	protected double scaleXi = 1.0;
	protected double scaleYi = 1.0;

	/**
	 * Конструирует объект с параметрами трансформации по умолчанию:
	 * экранные координаты равны физическим. Нулевое смещение и масштаб равный 1 (100%).
	 */
	public Transform() {
	}

	/**
	 * Конструирует дубликат по имеющемуся объекту.
	 * 
	 * @param t
	 *            объект с трансформацией.
	 */
	public Transform(Transform t) {
		offsetX = t.offsetX;
		offsetY = t.offsetY;
		scaleX = t.scaleX;
		scaleY = t.scaleY;
		offsetXi = t.offsetXi;
		offsetYi = t.offsetYi;
		scaleXi = t.scaleXi;
		scaleYi = t.scaleYi;
	}

	/**
	 * Устанавливает смещение координат.
	 * 
	 * @param offsetX
	 *            величина смещения в пикселях
	 */
	public void translate(double offsetX, double offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Keeps the rule offsetXi == -offsetX/scaleX, so translate and scale may be called in
		// either order.
		offsetXi = -offsetX / scaleX;
		offsetYi = -offsetY / scaleY;
	}

	/**
	 * Устанавливает параметры масштабирования координат.
	 * 
	 * @param scaleX
	 *            cкорость изменения длины отрезков, коэффициент масштабирования
	 *            по X; 1.0 = 100%, значения меньше - уменьшается, больше -
	 *            увеличивается.
	 * @param scaleY
	 *            cкорость изменения длины отрезков, коэффициент масштабирования
	 *            по Y; 1.0 = 100%, значения меньше - уменьшается, больше -
	 *            увеличивается.
	 */
	public void scale(double scaleX, double scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		offsetXi = -offsetX / scaleX;
		offsetYi = -offsetY / scaleY;
		// A scale of 0 gives Infinity here rather than an exception.
		scaleXi = 1.0 / scaleX;
		scaleYi = 1.0 / scaleY;
	}

	/**
	 * Отменяет все масштабирование и смещение координат.
	 */
	public void clear() {
		offsetX = offsetY = 0.0;
		scaleX = scaleY = 1.0;
		offsetXi = offsetYi = 0.0;
		scaleXi = scaleYi = 1.0;
	}

	/**
	 * Преобразует координаты.
	 * 
	 * @param p
	 *            исходная точка.
	 * @param res
	 *            результирующий Point.
	 */
	public final void transform(Point p, Point res) {
		// Rounded down, negative results too, so that inverse brings the point back.
		res.x = (int) Math.floor(offsetX + scaleX * (p.x + RND));
		res.y = (int) Math.floor(offsetY + scaleY * (p.y + RND));
	}

	/**
	 * Преобразует координаты.
	 * 
	 * @param r
	 *            исходный прямоугольник.
	 * @param res
	 *            результирующий Rect.
	 */
	public final void transform(Rect r, Rect res) {
		// The origin gets no RND and the size does. Example: r.x=3, r.width=5, scale 0.5 gives
		// x=1, width=(int)(2.74995)=2.
		res.x = (int) (offsetX + scaleX * r.x);
		res.y = (int) (offsetY + scaleY * r.y);
		res.width = (int) (scaleX * (r.width + RND));
		res.height = (int) (scaleY * (r.height + RND));
	}

	/**
	 * Обратное преобразование координат.
	 * 
	 * @param p
	 *            исходная точка.
	 * @param res
	 *            результирующий Point.
	 */
	public final void inverse(Point p, Point res) {
		res.x = (int) Math.floor(offsetXi + scaleXi * (p.x + RND));
		res.y = (int) Math.floor(offsetYi + scaleYi * (p.y + RND));
	}

	/**
	 * Обратное преобразование координат.
	 * 
	 * @param r
	 *            исходный прямоугольник.
	 * @param res
	 *            результирующий Rect.
	 */
	public final void inverse(Rect r, Rect res) {
		res.x = (int) (offsetXi + scaleXi * r.x);
		res.y = (int) (offsetYi + scaleYi * r.y);
		res.width = (int) (scaleXi * (r.width + RND));
		res.height = (int) (scaleYi * (r.height + RND));
	}

	/**
	 * Возвращает объект с трансформацией, обратной к текущей. (полученной с
	 * параметрами обратного преобразования).
	 * 
	 * @return объект с обратной трансформацией.
	 */
	public Transform inverseTransform() {
		// The inverse parameters form an affine map of their own, so swapping them with the
		// forward ones gives a valid reverse transform.
		Transform t = new Transform();
		t.offsetX = offsetXi;
		t.offsetY = offsetYi;
		t.scaleX = scaleXi;
		t.scaleY = scaleYi;
		t.offsetXi = offsetX;
		t.offsetYi = offsetY;
		t.scaleXi = scaleX;
		t.scaleYi = scaleY;
		return t;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Transform[ offX=");
		sb.append(offsetX).append(" offY=").append(offsetY);
		sb.append(" sclX=").append(scaleX).append(" sclY=").append(scaleY);
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Round-trip check: forward and then inverse must return the original point. Only failures are
	 * printed.
	 */
	private static boolean test(Transform t, Point p) {
		Point p1 = new Point(), p2 = new Point();
		t.transform(p, p1);
		t.inverse(p1, p2);
		if (Math.abs(p.x - p2.x) >= DLT || Math.abs(p.y - p2.y) >= DLT) {
			System.out.println("Test Failed: org=" + p + " trans=" + p1
					+ " inv=" + p2 + " - " + t);
			return false;
		} else
			return true;
	}

	private static boolean test(Transform t, Rect r) {
		boolean res = false;
		Rect r1 = new Rect(), r2 = new Rect();
		t.transform(r, r1);
		t.inverse(r1, r2);
		if (Math.abs(r.x - r2.x) > DLT || Math.abs(r.y - r2.y) > DLT)
			System.out.println("Test Failed: org=" + r + " trans=" + r1
					+ " inv=" + r2 + " - " + t);
		else if (Math.abs(r.width - r2.width) > DLT
				|| Math.abs(r.height - r2.height) > DLT)
			System.out.println("Test Failed: org=" + r + " trans=" + r1
					+ " inv=" + r2 + " - " + t);
		else
			res = true;
		return res;
	}

	/**
	 * Self-check run by hand. It prints failing cases only, and the return values of test() are
	 * ignored.
	 */
	public static void main(String[] args) {
		Point pt0 = new Point(0, 0);
		Point pt1 = new Point(100, 200);
		Point pt2 = new Point(2000, 1000);
		Rect rt0 = new Rect(0, 0, 1, 1);
		Rect rt1 = new Rect(100, 200, 200, 100);
		Rect rt2 = new Rect(2000, 1000, 1000, 2000);

		Transform t = new Transform();
		test(t, pt0);
		test(t, pt1);
		test(t, pt2);
		test(t, rt0);
		test(t, rt1);
		test(t, rt2);

		t.clear();
		t.scale(2.0, 2.0);
		test(t, pt0);
		test(t, pt1);
		test(t, pt2);
		test(t, rt0);
		test(t, rt1);
		test(t, rt2);

		t.clear();
		t.scale(0.5, 0.5);
		test(t, pt0);
		test(t, pt1);
		test(t, pt2);
		test(t, rt0);
		test(t, rt1);
		test(t, rt2);

		t.clear();
		t.scale(Math.PI, Math.E);
		test(t, pt0);
		test(t, pt1);
		test(t, pt2);
		test(t, rt0);
		test(t, rt1);
		test(t, rt2);

		t.clear();
		// translate runs before scale here; scale recomputes offsetXi and offsetYi from the
		// offsets already set.
		t.translate(13.3, -23.7);
		t.scale(Math.PI, Math.E);
		test(t, pt0);
		test(t, pt1);
		test(t, pt2);
		test(t, rt0);
		test(t, rt1);
		test(t, rt2);
	}
}
