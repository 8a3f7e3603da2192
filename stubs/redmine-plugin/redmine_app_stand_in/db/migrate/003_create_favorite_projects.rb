# Stand-in (stubs/): the projects each user keeps as favourites.
class CreateFavoriteProjects < ActiveRecord::Migration[6.1]
  def change
    create_table :favorite_projects do |t|
      t.integer :user_id, null: false
      t.integer :project_id, null: false
    end
    add_index :favorite_projects, [:user_id, :project_id], unique: true
  end
end
