package self.milara.krapiserver; public class KrApiServer { public static void main(String[] a){} }
