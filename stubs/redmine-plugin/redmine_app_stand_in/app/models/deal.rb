# Stand-in (stubs/): a CRM deal, stored as sent to deals.json.
class Deal < ActiveRecord::Base
  validates_presence_of :name

  def to_s
    name.to_s
  end

  def to_api
    as_json(only: %w(id name currency created_on updated_on)).
      merge('price' => price&.to_f, 'status' => status_name.present? ? {'name' => status_name} : nil)
  end
end
