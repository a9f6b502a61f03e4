package ru.rentenix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the passenger's most used addresses: the addresses and the paging envelope they
 * came in (count, page, next and prev links).
 */
public class RecentAddresses implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private int page;
	private String next;
	private String prev;
	private List<Address> addresses = new ArrayList<Address>();

	public void setCount(int count) {
		this.count = count;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public void setPrev(String prev) {
		this.prev = prev;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void addAddress(Address address) {
		addresses.add(address);
	}
}
