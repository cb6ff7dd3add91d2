var b = a + ' and src';
