package jp.obririx.castlevania.resources;

final public class R {
	private R() {}
}
