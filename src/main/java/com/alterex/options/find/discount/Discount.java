package com.alterex.options.find.discount;

public class Discount  {
}
