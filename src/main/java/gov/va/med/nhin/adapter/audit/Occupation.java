package gov.va.med.nhin.adapter.audit;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user role code and the occupation name it stands for.
 */
@Entity
@Table(name = "OCCUPATIONS")
public class Occupation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The report view joins on this key through its USERROLE column.
	 */
	@Id
	private String roleCode;
	private String roleName;

	public String getRoleName() {
		return roleName;
	}
}
